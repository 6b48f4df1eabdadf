package com.evrebex.liblink.message2;

import android.view.View;

/***
 * Shows a freshly loaded image in the crop view, turned to the current display angle.
 */
class LoadRefreshTask implements Runnable
{
    final LoadImageThread thread;

    LoadRefreshTask(LoadImageThread thread)
    {
        this.thread = thread;
    }

    @Override
    public void run()
    {
        CropImageController controller = thread.controller;
        synchronized (controller)
        {
            // The view may have been released while the image loaded.
            if (controller.cropView == null)
            {
                return;
            }
            // A new image starts unedited.
            controller.edited = false;
            controller.cropView.setImageBitmap(controller.workingBitmap);
            controller.cropView.setImageMatrix(controller.displayMatrix);
            controller.cropView.setVisibility(View.VISIBLE);
            // Brings the controller's angle, matrix and crop region in line with the display.
            controller.applyRotation(controller.targetRotation + controller.userRotation);
        }
    }
}
