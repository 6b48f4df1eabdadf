package com.evrebex.liblink.message;

/**
 * Tool commands; several constant names repeat in ActionCode and ExitAction.
 */
public enum ToolAction {
    PAGE,//翻页
    STOP_PRESENTATION,//结束投影
    CAMERA, //转为摄像头
    ANNOTATION,//画笔批注
    LASER_PEN,//激光笔
    SPOT_LIGHT,//聚光灯
    SHOW_MEDAL,//徽章
    BACK_TO_MULTI,//返回多图
    RESET,//恢复初始状态
    PEN_RED,
    PEN_YELLOW,
    PEN_BLUE,
    UNDO,
    CLEAR_ANNOTATION,
    EXIT_PAINT,

}
