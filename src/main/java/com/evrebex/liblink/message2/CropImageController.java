/*
 * Drives the image crop screen as one shared controller: it loads a picture off the UI thread,
 * keeps the source bitmaps and the matrices that place the working bitmap on the screen, and turns
 * rotations and crops into new bitmaps and matrices for the crop view. loadImage must run before
 * anything else, because it creates baseMatrix and starts LoadImageThread, which fills the bitmaps
 * and displayMatrix. Rotation changes go through applyRotation and computeMatrix. computeMatrix
 * rebuilds displayMatrix and returns the change from the old one, so the crop region can follow.
 * Worker threads and posted view tasks change the same fields, partly under this object's lock.
 */
package com.evrebex.liblink.message2;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import com.evrebex.liblink.AppConfig;
import com.evrebex.liblink.listener.RotationListener;
import com.evrebex.liblink.util.ImageCache;
import com.evrebex.liblink.util.ImageUtils;
import com.evrebex.liblink.view.camera.CropImageView;

/***
 * 剪裁图片控制器
 */
public class CropImageController implements RotationListener
{
    // 单例对象
    private static CropImageController instance;
    /**
     * Target size in pixels for the rescale in cropToDisplay. A cut with one side under 100 px and
     * one side over it is scaled up so the short side reaches 100. A cut with both sides at most
     * 10 px is scaled up so its larger side reaches 100. Any other cut keeps its size.
     */
    private final int maxSize = 100;
    // 剪裁图像视图
    CropImageView cropView;
    // 原始图像
    Bitmap originalBitmap;
    // 工作图像
    Bitmap workingBitmap;
    // 备份图
    Bitmap backupBitmap;
    // 增强图像
    Bitmap enhancedBitmap;
    // 基础矩阵
    Matrix baseMatrix;
    // 显示矩阵
    Matrix displayMatrix;
    /**
     * Set by loadImage and cleared by release; SaveCropThread hands it back unchanged when nothing
     * changed, and otherwise builds the output path from it.
     */
    String currentPath;
    // 用户旋转角度
    int userRotation;
    /**
     * The device angle, set by setTargetRotation and onRotationChanged; the view returns to it
     * after a crop, an enhanced load or a restore.
     */
    int targetRotation;
    /**
     * Only setDisplayRotation writes it; loadImage picks the decode width by it and
     * LoadImageThread rotates baseMatrix by it.
     */
    int displayRotation;
    // 基础旋转角度
    private int baseRotation;
    // 图像剪裁旋转角度
    private int rotation;
    /**
     * Set by cropToDisplay and loadEnhanced; SaveCropThread writes a new file only when this is
     * set or userRotation is non-zero.
     */
    boolean edited;
    /**
     * onRotationChanged re-applies the angle only while this is true; loadImage sets it, and
     * release and saveAs clear it.
     */
    private boolean loaded;

    private CropImageController()
    {
    }

    /***
     * 获取图像剪裁控制实例
     * @return
     */
    public static CropImageController getInstance()
    {
        // Created on the first call; later calls return the same object, so all crop state is
        // shared through it.
        if (instance == null)
        {
            synchronized (CropImageController.class)
            {
                if (instance == null)
                {
                    instance = new CropImageController();
                }
            }
        }

        return instance;
    }

    /***
     * 设置剪裁视图
     * @param cropView  剪裁图像视图
     */
    public void setCropView(CropImageView cropView)
    {
        synchronized (this)
        {
            this.cropView = cropView;
        }
    }

    /***
     * 设置当前显示方向（固定为-90）
     * @param rotation  值
     */
    public void setDisplayRotation(int rotation)
    {
        targetRotation = displayRotation = -90;
    }

    /***
     * 加载图像
     * @param imagePath  图像路径
     */
    public void loadImage(String imagePath)
    {
        this.currentPath = imagePath;
        // baseMatrix must exist before decodeImage starts LoadImageThread, which post-translates
        // it on the worker thread.
        baseMatrix = new Matrix();
        /** 竖屏 */
        if (displayRotation % 180 == 0)
        {
            // 图像解码
            decodeImage(imagePath, AppConfig.screenWidth);
        }
        else
        {
            // 横屏
            decodeImage(imagePath, AppConfig.screenHeight);
        }

        // Set as soon as the thread starts, before decoding ends; until then workingBitmap may be
        // null, and computeMatrix then returns an identity matrix.
        loaded = true; // 已加载
    }

    /***
     * 设置目标方向
     * @param rotation
     */
    public void setTargetRotation(int rotation)
    {
        baseRotation = rotation;
        targetRotation = rotation;
    }

    /***
     * 重置用户旋转方向
     */
    public void resetUserRotation()
    {
        userRotation = 0;
    }

    /***
     * 左旋 用户角度 - 图像剪裁角度
     */
    public void rotateLeft()
    {
        // userRotation wraps at a full left turn: -270 plus another left turn gives -360, stored
        // as 0.
        userRotation -= 90;
        if (userRotation == -360)
        {
            userRotation = 0;
        }

        // The display angle is kept apart from userRotation; applyRotation folds -360 back to 0,
        // so from rotation -270 this shows at 0.
        applyRotation(rotation - 90);
    }


    /***
     * 保存并应用更改
     * @param enabled true/false  启用剪裁
     */
    public void saveAndApply(boolean enabled)
    {
        // 允许剪裁 + 剪裁视图准备好了
        cropView.setCropEnabled(enabled);
        // With a ready crop view, enabling only redraws the crop region at the current angle and
        // disabling only switches cropping off; the bitmap is not swapped.
        if (cropView.isCropReady())
        {
            if (enabled)
            {
                // 显示剪切区域
                showCropRegion(rotation);
            }
        } else
        {
            // Otherwise the bitmap is swapped: the backup (the full image read under the path) is
            // used for cropping, and the enhanced one is used for plain display with the crop
            // reset.
            if (enabled)
            {
                // 使用原始图像（裁剪用）
                workingBitmap = backupBitmap;
            } else
            {
                // 使用缩放过的增强图像
                workingBitmap = enhancedBitmap;
                cropView.resetCrop();
            }
            // The new display matrix uses device plus user angle, while the crop region is mapped
            // with the stored rotation field.
            Matrix m = computeMatrix(targetRotation + userRotation);
            applyMatrix(m, rotation);
            /*切换图片*/
            cropView.setImageBitmap(workingBitmap);
            cropView.setImageMatrix(displayMatrix);
        }
    }

    /***
     * 裁剪成显示图像
     */
    public void cropToDisplay()
    {
        Rect cropRect = cropView.getCurrentRect();  // 获取剪裁区域
        Rect displayRect = cropView.getDisplayRect();
        // 源和目标不同
        if (!cropRect.equals(displayRect))
        {
            // w and h are view pixels per bitmap pixel and map the crop back to bitmap pixels; at
            // -90 and -270 the view width spans the bitmap height.
            edited = true;
            // 通过剪裁区域得到实际大小
            Matrix rectm = new Matrix();
            // rectm turns the cut-out by userRotation, so the user's turns are baked into the new
            // bitmap, and userRotation is reset to 0 below.
            rectm.setRotate(userRotation);
            // Only these four angles cut; any other rotation value leaves the bitmap uncut, though
            // the rescale and redraw below still run.
            switch (rotation)
            {
                case 0:
                    // Example: a display rect 500 px wide over a 1000 px bitmap gives w 0.5, so a
                    // crop starting 100 px right of the display edge becomes x 200.
                    float w = (float) displayRect.width() / workingBitmap.getWidth();
                    float h = (float) displayRect.height() / workingBitmap.getHeight();
                    cropBitmap((int) ((cropRect.left - displayRect.left) / w),
                            (int) ((cropRect.top - displayRect.top) / h),
                            (int) (cropRect.width() / w),
                            (int) (cropRect.height() / h),
                            rectm
                    );
                    break;
                case -90:
                    w = (float) displayRect.width() / workingBitmap.getHeight();
                    h = (float) displayRect.height() / workingBitmap.getWidth();
                    // At -90 the bitmap's x axis points up the screen and its y axis to the right,
                    // so x is measured from the bottom edges and y from the left edges.
                    cropBitmap((int) ((displayRect.bottom - cropRect.bottom) / w),
                            (int) ((cropRect.left - displayRect.left) / h),
                            (int) (cropRect.height() / h),
                            (int) (cropRect.width() / w),
                            rectm
                    );
                    break;
                case -180:
                    w = (float) displayRect.width() / workingBitmap.getWidth();
                    h = (float) displayRect.height() / workingBitmap.getHeight();
                    // At -180 both axes point backwards, so both offsets are taken from the right
                    // and bottom edges.
                    cropBitmap((int) ((displayRect.right - cropRect.right) / w),
                            (int) ((displayRect.bottom - cropRect.bottom) / h),
                            (int) (cropRect.width() / w),
                            (int) (cropRect.height() / h),
                            rectm
                    );
                    break;
                case -270:
                    w = (float) displayRect.width() / workingBitmap.getHeight();
                    h = (float) displayRect.height() / workingBitmap.getWidth();
                    // At -270 the bitmap's x axis points down the screen and its y axis to the
                    // left, so x is measured from the top and y from the right.
                    cropBitmap((int) ((cropRect.top - displayRect.top) / w),
                            (int) ((displayRect.right - cropRect.right) / h),
                            (int) (cropRect.height() / h),
                            (int) (cropRect.width() / w),
                            rectm
                    );
                    break;
            }
            // Example: a 50x400 cut gives w 2 and h 0.25, so wb is 2 and the result is 100x800; a
            // 200x400 cut gives wb 0.5 and is left as is.
            float w = maxSize / (float) workingBitmap.getWidth();
            float h = maxSize / (float) workingBitmap.getHeight();
            // 宽或高大于最大尺寸
            if (w < 1.0f || h < 1.0f)
            {
                float wb = w > h ? w : h;
                if (wb > 1.0f)
                {
                    synchronized (this)
                    {
                        workingBitmap = Bitmap.createScaledBitmap(workingBitmap,
                                (int) (workingBitmap.getWidth() * wb),
                                (int) (workingBitmap.getHeight() * wb), false);
                    }
                }
            }
            else if (w >= 10.0f && h >= 10.0f)
            {
                // Both sides are at most 10 px here: a 5x8 cut gives w 20 and h 12.5, so wb is
                // 12.5 and the result is 62x100 after int truncation.
                float wb = w > h ? h : w;
                synchronized (this)
                {
                    workingBitmap = Bitmap.createScaledBitmap(workingBitmap,
                            (int) (workingBitmap.getWidth() * wb),
                            (int) (workingBitmap.getHeight() * wb), false);
                }
            }
            // After the cut the view goes back to the device angle; userRotation is cleared only
            // after applyRotation has used the stored rotation.
            applyRotation(targetRotation);
            userRotation = 0;
            cropView.setImageBitmap(workingBitmap);
            cropView.setImageMatrix(displayMatrix);
        }
    }

    /***
     * 裁剪位图
     * @param x
     * @param y
     * @param width
     * @param height
     * @param rectMatrix
     */
    private void cropBitmap(int x, int y, int width, int height, Matrix rectMatrix)
    {
        // Clamping keeps Bitmap.createBitmap inside the source. A negative x or y moves to 0 with
        // the size unchanged, and an overhang is trimmed: with a bitmap 100 px wide, x 80 and
        // width 30 give width 20.
        if (x < 0)
        {
            x = 0;
        }

        if (y < 0)
        {
            y = 0;
        }
        if (x + width > workingBitmap.getWidth())
        {
            width -= x + width - workingBitmap.getWidth();
        }
        if (y + height > workingBitmap.getHeight())
        {
            height -= y + height - workingBitmap.getHeight();
        }
        synchronized (this)
        {
            workingBitmap = Bitmap.createBitmap(workingBitmap, x, y,
                    width, height, rectMatrix,
                    false);
        }
    }

    /***
     * 恢复原始图像
     */
    public void restoreOriginal()
    {
        userRotation = 0;
        // Back to the device angle with no user turn, the angle computeMatrix shows below.
        rotation = targetRotation;
        // Without an original bitmap, only the angles are reset.
        if (originalBitmap != null)
        {
            synchronized (this)
            {
                workingBitmap = originalBitmap;
            }

            // Only the side effect is used here: displayMatrix is rebuilt for the device angle,
            // and the returned delta matrix is dropped.
            computeMatrix(targetRotation);
            if (cropView != null)
            {
                // Runs on the view's thread via post, where CropRefreshTask pushes the bitmap and
                // matrix and switches cropping off.
                cropView.post(new CropRefreshTask(this));
            }
        }
    }

    /***
     * 释放资源
     * @param clear     是否同时释放视图和矩阵
     */
    public void release(boolean clear)
    {
        // Clearing loaded stops onRotationChanged; the bitmaps are recycled later by CropResetTask
        // on the view's thread.
        loaded = false;
        if (cropView != null)
        {
            cropView.resetCrop();
            cropView.post(new CropResetTask(this, clear));
        }
        currentPath = null;
    }

    /***
     * 回收位图资源
     * @param bitmap
     */
    void recycleBitmap(Bitmap bitmap)
    {
        // The isRecycled check matters because workingBitmap may be the same object as
        // originalBitmap or backupBitmap, and CropResetTask passes each field in turn.
        if (bitmap != null && !bitmap.isRecycled())
        {
            bitmap.recycle();
        }
    }

    /***
     * 保存另存为
     * @param callback
     */
    public void saveAs(PathCallback callback)
    {
        // The view drops its bitmap before SaveCropThread may null workingBitmap and
        // originalBitmap on its own thread.
        loaded = false; // 标记为未加载
        synchronized (this)
        {
            if (cropView != null)
            {
                cropView.setImageBitmap(null);
            }
        }
        new SaveCropThread(this, callback).start();
    }

    /***
     * 剪裁的视图准备好了吗
     * @return true/false
     */
    final boolean isCropViewReady()
    {
        // With no view this reports true, so LoadImageThread then picks the backup bitmap.
        return cropView != null ? cropView.isCropReady() : true;
    }

    /***
     * 解码图片
     * @param imagePath  图片路径
     * @param targetWidth    目标显示宽度
     */
    private void decodeImage(String imagePath, int targetWidth)
    {
        // Decoding is asynchronous; targetWidth is the screen side chosen by loadImage and sets
        // LoadImageThread's scale.
        new LoadImageThread(this, imagePath, targetWidth).start();
    }

    /***
     * 角度变化
     * @param rotation 旋转角度 （targetRotation=rotation）
     */
    @Override
    public void onRotationChanged(int rotation)
    {
        synchronized (this)
        {
            // The shown angle is device plus user angle: device -90 with one left turn gives -180.
            targetRotation = rotation;
            if(loaded){
                this.applyRotation(userRotation + rotation);
            }
        }
    }

    /***
     * 应用角度
     * @param angle 旋转角度
     */
    final void applyRotation(int angle) {
        // Only one fold is applied: -360 becomes 0 and -450 becomes -90, while values above -360
        // are kept.
        rotation = angle;
        if (rotation <= -360) {
            rotation += 360;
        }
        synchronized (this) {
            if (cropView != null) {
                // The view gets the rebuilt displayMatrix, and the returned delta moves the
                // existing crop region to match.
                Matrix matrix = this.computeMatrix(rotation);
                cropView.setImageMatrix(displayMatrix);
                applyMatrix(matrix, rotation);
            }
        }
    }

    /***
     * 计算方法
     * 相当于原来的显示矩阵 转化矩阵
     * @param rotation  旋转角度
     * @return
     */
    private Matrix computeMatrix(int rotation)
    {
        Matrix m;
        // With no bitmap, an identity matrix is returned and displayMatrix is left as it was.
        if (workingBitmap == null)
        {
            m = new Matrix();
        }
        else
        {
            // The old matrix is kept so the result maps old display coordinates to new ones: the
            // inverse of the old matrix followed by the new one.
            Matrix oldMatrix = displayMatrix;
            displayMatrix = new Matrix();
            float v1;
            float v2;
            /** 当前角度是0 或 180 的正向 */
            if (rotation % 180 == 0)
            {
                // The fit scale is the smaller screen-to-bitmap ratio, with screen sides swapped
                // at 90 and 270. A 1080x1920 screen and a 2000x1000 bitmap give 0.54 at 0 and 0.96
                // at -90.
                v1 = (float) AppConfig.screenWidth / workingBitmap.getWidth();
                v2 = (float) AppConfig.screenHeight / workingBitmap.getHeight();
            }
            else
            {
                /** 横屏 90度或270度 */
                v1 = (float) AppConfig.screenHeight / workingBitmap.getWidth();
                v2 = (float) AppConfig.screenWidth / workingBitmap.getHeight();
            }
            float scale = v1 < v2 ? v1 : v2;
            // Steps run translate, then scale, then rotate: the bitmap centre moves to the screen
            // centre, and scaling and rotation pivot there; the halves use integer division.
            displayMatrix.postTranslate((AppConfig.screenWidth / 2 - workingBitmap.getWidth() / 2),
                    (AppConfig.screenHeight / 2 - workingBitmap.getHeight() / 2)
            );
            displayMatrix.postScale(scale, scale, (AppConfig.screenWidth / 2), (AppConfig.screenHeight / 2));
            displayMatrix.postRotate(rotation, (AppConfig.screenWidth / 2), (AppConfig.screenHeight / 2));
            m = new Matrix();
            oldMatrix.invert(m);
            m.postConcat(displayMatrix);
        }
        return m;
    }

    /***
     * 显示剪切区域
     * @param rotation  角度
     */
    final void showCropRegion(int rotation)
    {
        if (cropView != null && workingBitmap != null)
        {
            synchronized (this)
            {
                // At 90 or 270 the bitmap's height and width are passed swapped, so the fit
                // rectangle matches the turned image; the angle passed is relative to
                // baseRotation.
                if (rotation % 180 != 0)
                {
                    cropView.setCropRegion(ImageUtils.computeFitRect(workingBitmap.getHeight(),
                            workingBitmap.getWidth(), AppConfig.screenWidth,
                            AppConfig.screenHeight), rotation - baseRotation);
                }
                else
                {
                    cropView.setCropRegion(ImageUtils.computeFitRect(workingBitmap.getWidth(),
                            workingBitmap.getHeight(), AppConfig.screenWidth,
                            AppConfig.screenHeight), rotation - baseRotation
                    );
                }
            }
        }
    }

    /***
     * 应用矩阵
     * @param m
     * @param rotation
     */
    private void applyMatrix(Matrix m, int rotation)
    {
        // Uses the same fit rectangle as showCropRegion, plus the delta matrix from computeMatrix
        // so an existing crop region follows the image.
        if (cropView != null && workingBitmap != null)
        {
            synchronized (this)
            {
                if (rotation % 180 != 0)
                {
                    cropView.setCropRegion(m, ImageUtils.computeFitRect(workingBitmap.getHeight(),
                            workingBitmap.getWidth(),
                            AppConfig.screenWidth, AppConfig.screenHeight
                    ), rotation - baseRotation);
                }
                else
                {
                    cropView.setCropRegion(m, ImageUtils.computeFitRect(workingBitmap.getWidth(),
                            workingBitmap.getHeight(), AppConfig.screenWidth, AppConfig.screenHeight),
                            rotation - baseRotation);
                }
            }
        }
    }

    /***
     * 获取剪裁点
     * @return  点数组
     */
    public Point[] getCropPoints()
    {
        Point[] points;
        Rect bounds;
        //  传回
        if (workingBitmap == null)
        {
            points = null;
        }
        else
        {
            if (rotation % 180 != 0)
            {
                bounds = ImageUtils.computeFitRect(workingBitmap.getHeight(),
                        workingBitmap.getWidth(),
                        AppConfig.screenWidth, AppConfig.screenHeight
                );
            }
            else
            {
                bounds = ImageUtils.computeFitRect(workingBitmap.getWidth(),
                        workingBitmap.getHeight(), AppConfig.screenWidth,
                        AppConfig.screenHeight
                );
            }
            // Example: rotation -90 with baseRotation 0 gives 450, reduced to 90 by the modulo.
            int angle = 360 - rotation + baseRotation;
            points = this.cropView.getCropPoints(bounds, angle % 360);
        }
        return points;
    }

    /***
     * 加载增强图像
     */
    public void loadEnhanced()
    {
        cropView.setCropEnabled(false);
        edited = true;
        synchronized (this)
        {
            // Takes the bitmap stored under "enhance_cut"; the key is removed just after, so a
            // second call finds nothing stored under it.
            workingBitmap = ImageCache.getInstance().get("enhance_cut");
        }

        ImageCache.getInstance().remove("enhance_cut");  // 移除
        applyRotation(targetRotation);
        userRotation = 0;
        cropView.setImageBitmap(workingBitmap);
        cropView.resetCrop();
    }

    /***
     * 保存路径回调
     */
    public interface PathCallback
    {
        /**
         * SaveCropThread passes the original path when nothing changed or no usable bitmap is
         * left, and otherwise passes the new file's path.
         */
        void onSaved(String fileName);
    }
}
