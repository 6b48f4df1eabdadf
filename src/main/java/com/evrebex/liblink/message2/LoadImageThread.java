/*
 * Background thread started by CropImageController.decodeImage. Under the controller lock it takes
 * the source bitmaps from ImageCache, picks the one to show, builds the base and display matrices,
 * and posts LoadRefreshTask to the crop view.
 */
package com.evrebex.liblink.message2;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.evrebex.liblink.AppConfig;
import com.evrebex.liblink.util.ImageCache;

/***
 * 加载图像线程
 */
class LoadImageThread extends Thread
{
    final CropImageController controller;
    final String path;
    final int targetWidth;

    /***
     * 构造器
     * @param controller    图像剪裁包装对象
     * @param path          路径
     * @param targetWidth   目标显示宽度
     */
    LoadImageThread(CropImageController controller, String path, int targetWidth)
    {
        super();
        this.controller = controller;
        this.path = path;
        this.targetWidth = targetWidth;
    }

    /***
     * 重写线程任务
     */
    @Override
    public void run()
    {
        synchronized (controller)
        {
            controller.backupBitmap = ImageCache.getInstance().get(path);
            controller.enhancedBitmap = ImageCache.getInstance().get("enhance");
            // The whole ImageCache is cleared after both reads, so later loads see only bitmaps
            // stored afterwards.
            ImageCache.getInstance().clear();
            if (controller.isCropViewReady())
            {
                // A ready or absent crop view gets the full image stored under the path; otherwise
                // the enhanced bitmap is shown.
                controller.originalBitmap = controller.backupBitmap;
            }
            else
            {
                controller.originalBitmap = controller.enhancedBitmap;
            }

            if (controller.originalBitmap == null)
            {
                // The 1x1 placeholder keeps the width division below and later matrix code from
                // working on null.
                controller.originalBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            // The scale comes from the width alone: targetWidth 1920 and an image 3840 wide give
            // 0.5.
            float scale = targetWidth / (float) controller.originalBitmap.getWidth();
            // Needs the baseMatrix that loadImage created; the image is centred on the screen
            // before being scaled and rotated about the screen centre.
            controller.baseMatrix.postTranslate((AppConfig.screenWidth / 2 - controller.originalBitmap.getWidth() / 2),
                    (AppConfig.screenHeight / 2 - controller.originalBitmap.getHeight() / 2));
            controller.baseMatrix.postScale(scale, scale, (AppConfig.screenWidth / 2), (AppConfig.screenHeight / 2));
            controller.baseMatrix.postRotate(controller.displayRotation, (AppConfig.screenWidth / 2), (AppConfig.screenHeight / 2));
            // displayMatrix starts as a copy, so computeMatrix replacing it later leaves
            // baseMatrix as built here.
            controller.displayMatrix = new Matrix(controller.baseMatrix);
            controller.workingBitmap = controller.originalBitmap;
            if (controller.cropView != null)
            {
                controller.cropView.post(new LoadRefreshTask(this));
            }
        }
    }
}
