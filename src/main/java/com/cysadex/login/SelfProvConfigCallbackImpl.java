/*
 * Handles the outcome of a self-provisioning config request on behalf of a login activity. Each
 * callback posts its work to the activity's UI thread and first hides the loading dialog the
 * caller showed. On success it opens the self-provisioning page in a browser; on a server error,
 * an unreachable server or invalid data it shows a long toast.
 */
package com.cysadex.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.SelfProvConfigThread;
import com.cysadex.log.Logger;

import org.koin.java.KoinJavaComponent;

/**
 * Implementation of the SelfProvConfigCallback interface. All the operations
 * are done on the UI thread.
 */
public class SelfProvConfigCallbackImpl implements SelfProvConfigCallback
{
  private static final Logger sLog = new Logger(SelfProvConfigCallbackImpl.class);

  private final Activity mActivity;
  private final LoadingDialogListener mDialogListener;
  /**
   * The branding values are resolved through Koin when the object is created, and they supply the
   * host and path of the success URL.
   */
  private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);
  private final ToastDisplayer mToastDisplayer;

  /**
   * Constructs a new SelfProvConfigCallbackImpl.
   */
  public SelfProvConfigCallbackImpl(Activity activity,
                                    LoadingDialogListener dialogListener)
  {
    mActivity = activity;
    mDialogListener = dialogListener;
    mToastDisplayer = new ToastDisplayer(mActivity);
  }

  /**
   * Launch the self prov URL built from the provided config.
   */
  @Override
  public void handleSelfProvConfigSuccess(@NonNull final SelfProvConfigThread.SelfProvConfig provData)
  {
    // runOnUiThread lets the result arrive on any thread, because the dialog and the activity
    // start have to be handled on the UI thread.
    mActivity.runOnUiThread(() -> {
      mDialogListener.hideLoadingDialog();
      String url = "https://" +
                   mBrandingUtils.getCommPortalHost() +
                   "/" + mBrandingUtils.getCommPortalCustomization() +
                   "/autoprov.html?" +
                   "token=" + provData.mToken + "&" +
                   "indpinpassword=" + provData.mIndPinPassword + "&" +
                   "createsub=" + provData.mCreateSub;
      sLog.d("Self prov success - launch URL");
      mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    });
  }

  /**
   * Called when the server returns an error response.
   */
  @Override
  public void handleSelfProvConfigErrorResponse()
  {
    mActivity.runOnUiThread(() -> {
      sLog.d("Show self prov error response toast");
      // Each failure path hides the dialog before its toast, so the loading indicator does not
      // stay on screen behind the message.
      mDialogListener.hideLoadingDialog();
      mToastDisplayer.showToast(R.string.self_prov_server_error, Toast.LENGTH_LONG);
    });
  }

  /**
   * Called when we cannot communicate with the server.
   */
  @Override
  public void handleSelfProvConfigUnableToContactServer()
  {
    mActivity.runOnUiThread(() -> {
      sLog.d("Show self prov unable to contact server toast");
      mDialogListener.hideLoadingDialog();
      mToastDisplayer.showToast(R.string.self_prov_unable_to_contact_server, Toast.LENGTH_LONG);
    });
  }

  /**
   * Called when the self prov config data is invalid.
   */
  @Override
  public void handleSelfProvConfigInvalidData()
  {
    mActivity.runOnUiThread(() -> {
      sLog.d("Show self prov invalid JSON data toast");
      mDialogListener.hideLoadingDialog();
      mToastDisplayer.showToast(R.string.self_prov_invalid_data, Toast.LENGTH_LONG);
    });
  }
}
