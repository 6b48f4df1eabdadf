/*
 * Runnable posted by release to the crop view's thread. It hides the view, then recycles and drops
 * all four controller bitmaps under the controller lock; with clear it also drops the view and
 * both matrices.
 */
package com.evrebex.liblink.message2;

import android.view.View;

/***
 * 裁剪重置任务
 */
class CropResetTask implements Runnable
{
    final CropImageController controller;
    final boolean clear;

    CropResetTask(CropImageController controller, boolean clear)
    {
        this.controller = controller;
        this.clear = clear;
    }

    @Override
    public void run()
    {
        if (controller.cropView != null)
        {
            controller.cropView.setImageBitmap(null);
            controller.cropView.setVisibility(View.GONE);
            synchronized (controller)
            {
                // Fields may point at the same bitmap; recycleBitmap skips one that is already
                // recycled.
                controller.recycleBitmap(controller.workingBitmap);
                controller.workingBitmap = null;
                controller.recycleBitmap(controller.originalBitmap);
                controller.originalBitmap = null;
                controller.recycleBitmap(controller.enhancedBitmap);
                controller.enhancedBitmap = null;
                controller.recycleBitmap(controller.backupBitmap);
                controller.backupBitmap = null;
                if (clear)
                {
                    // After a clear, loadImage creates baseMatrix again and LoadImageThread
                    // rebuilds displayMatrix, but setCropView must be called again before any view
                    // work.
                    controller.cropView = null;
                    controller.baseMatrix = null;
                    controller.displayMatrix = null;
                }
            }
        }
    }
}
