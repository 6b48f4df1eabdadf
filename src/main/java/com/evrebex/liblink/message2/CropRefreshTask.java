/*
 * Runnable posted by restoreOriginal to the crop view's thread; it shows the controller's current
 * working bitmap with its display matrix and switches cropping off.
 */
package com.evrebex.liblink.message2;

class CropRefreshTask implements Runnable
{
    final CropImageController controller;

    CropRefreshTask(CropImageController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        this.controller.cropView.setImageBitmap(this.controller.workingBitmap);
        this.controller.cropView.setImageMatrix(this.controller.displayMatrix);
        this.controller.cropView.setCropEnabled(false);
    }
}
