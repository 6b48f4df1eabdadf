package com.evrebex.liblink.camera;

/**
 * One mode of the camera: the focus mode it asks the camera for and the label its use is
 * reported under.
 */
public class CameraMode {

    final String focusMode;
    private final String reportLabel;

    CameraMode(String reportLabel, String focusMode) {
        this.reportLabel = reportLabel;
        this.focusMode = focusMode;
    }

    public String getReportLabel() {
        return reportLabel;
    }
}
