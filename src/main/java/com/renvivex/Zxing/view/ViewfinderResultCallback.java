/*
 * Forwards each candidate point that the ZXing decoder reports to the viewfinder view so it can be
 * drawn while scanning; with a null view, reports are dropped.
 */
package com.renvivex.Zxing.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * 结果回调
 * @see ResultPoint
 */
public final class ViewfinderResultCallback implements ResultPointCallback {

  private final ViewfinderView viewfinderView;

  public ViewfinderResultCallback(ViewfinderView viewfinderView) {
    this.viewfinderView = viewfinderView;
  }

  @Override
  public void foundPossibleResultPoint(ResultPoint point) {
    if (viewfinderView != null) {
      viewfinderView.addPossibleResultPoint(point);
    }
  }
}
