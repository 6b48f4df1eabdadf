package com.evrebex.liblink.message2;

import android.graphics.Bitmap;

import com.evrebex.liblink.util.ImageUtils;

/***
 * 保存裁剪过图片线程
 */
class SaveCropThread extends Thread
{
    final CropImageController controller;
    final CropImageController.PathCallback callback;

    /***
     * 构造器
     * @param controller
     * @param callback
     */
    SaveCropThread(CropImageController controller, CropImageController.PathCallback callback)
    {
        super();
        this.controller = controller;
        this.callback = callback;
    }

    /***
     * 线程任务，判断图片是否需要旋转
     */
    @Override
    public void run()
    {
        /** 如果没编辑过 且 用户没旋转过 ，回调原始路径*/
        if (controller.userRotation == 0 && !controller.edited)
        {
            // For an unchanged image, the original path is returned and no file is written.
            callback.onSaved(controller.currentPath);
        }
        else
        {
            // 有编辑过图片
            if (controller.workingBitmap != null && !controller.workingBitmap.isRecycled())
            {
                // 旋转位图到指定角度
                Bitmap rotatePic = ImageUtils.rotateBitmap(controller.workingBitmap, controller.userRotation);
                // 保存路径
                String saveDest = controller.currentPath.substring(0, controller.currentPath.length() - 4) + System.currentTimeMillis() + ".jpg";
                // 保存 图片
                ImageUtils.saveBitmap(rotatePic, saveDest);
                // The path drops the last 4 characters and appends the current millis and .jpg, so
                // /x/a.png becomes /x/a<millis>.jpg. If the bitmap is null or recycled, onSaved gets
                // the original path.
                callback.onSaved(saveDest);
                synchronized (controller)
                {
                    // References are dropped without being recycled.
                    controller.originalBitmap = null;
                    controller.workingBitmap = null;
                }

                System.gc();
            }
            else
            {
                callback.onSaved(controller.currentPath);
            }
        }
    }
}
