package com.evrebex.liblink.message;

/**
 * Modes of the small tool panel, separate from the ToolAction commands.
 */
public enum ToolMode {
    LASER_PEN,//激光笔模式
    SPOT_LIGHT,//聚光灯模式
    SPOT_LIGHT_OLD,//旧模式聚光灯
    HIDE,//隐藏小工具
    MULTIPLE_UNDO,//多点撤销
    ANNOTATION,//画笔
    BACK_TO_MULTI,//返回多图
    EXIT_PAINT,//退出工具栏
}
