/*
 * Fills ScannerActivity's toolbar and scannerView fields with views looked up by id, and nulls
 * them in unbind. It keeps the target so unbind knows whose fields to clear.
 */
package com.cysadex.qrscanner.frontend;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.Gamma.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Binds toolbar and scannerView from the decor view, so setContentView must come first. A second
 * unbind() throws.
 */
public class ScannerActivity_ViewBinding implements Unbinder {
  private ScannerActivity target;

  @UiThread
  public ScannerActivity_ViewBinding(ScannerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ScannerActivity_ViewBinding(ScannerActivity target, View source) {
    this.target = target;

    // The lookup fails with an error naming the field if the id is absent or the view has another
    // type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.scannerView = Utils.findRequiredViewAsType(source, R.id.scanner_view, "field 'scannerView'", ZXingScannerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScannerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target before clearing the fields makes a repeat call stop at the check above.
    this.target = null;

    target.toolbar = null;
    target.scannerView = null;
  }
}
