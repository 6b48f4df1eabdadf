package com.evrebex.liblink.message;

/**
 * Gesture kinds; FLING, TAP and CLICK constants are separate page-turn triggers.
 */
public enum GestureType {
    TOUCH_DOWN,
    TOUCH_UP,
    FLING_NEXT,//上翻页
    FLING_PREVIEW,//下翻页
    SMALL_TOOL_MODE,//小工具模式
    MAGNIFY_MODE,//放大镜模式

    TAP_TO_NEXT,//点击翻页,EN，左划
    CLICK_TO_NEXT,//点击翻页，下一页
    CLICK_TO_PREV,//点击翻页，上一页

    DISABLE_SMALL_TOOLS,//禁用EN小工具，用白板缩略图禁用
    ENABLE_SMALL_TOOLS,//解除禁用EN小工具，用白板缩略图禁用解除
}
