/*
 * View events: QR clicks, camera flings, image taps and four camera rotation steps.
 */
package com.evrebex.liblink.message;

public enum ViewEvent {
    QrCodeClickEvent,
    CameraFlingEvent,
    ImageTapEvent,

    CameraZeroRotationEvent,
    CameraOnceRotationEvent,
    CameraTwiceRotationEvent,
    CameraTriRotationEvent,
}
