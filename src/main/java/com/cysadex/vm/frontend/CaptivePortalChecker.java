package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cysadex.call.CaptivePortalCheck;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Class to check if the device is currently within a captive portal.
 *
 * This class is needed to do the following:
 * 1) Check if the user is being blocked from accessing Accession using a captive portal and if
 *    not, trigger a REGISTER when VoIP is allowed.
 * 2) Take the user to the captive portal login page in the case that they are still blocked.
 * 3) Tell the user when the connection has succeeded.
 */
public class CaptivePortalChecker extends AsyncTask<Void, Void, Boolean>
{
    /**
     * Created per task instance, so each execution of this checker probes the portal afresh.
     */
    private static final Logger sLog = new Logger(CaptivePortalChecker.class);
    private final CaptivePortalCheck mCaptivePortalCheck = new CaptivePortalCheck();
    private final Activity mActivity;
    private final AccountManagementInterface mAccountInterface;
    private final Long mMailboxId;
    private final ToastDisplayer mToaster;
    
    // Page opened in the browser so that the captive portal can show its sign in screen.
    private static final String POST_LOGIN_REDIRECT_URL = "http://www.google.com";

    /**
     * Constructor.
     * @param activity Activity running this check.
     * @param accountInterface Account management interface.
     * @param mailboxId Mailbox ID.
     * @param toaster Used to show toasts to the user.
     */
    public CaptivePortalChecker(Activity activity,
                                AccountManagementInterface accountInterface,
                                Long mailboxId,
                                ToastDisplayer toaster)
    {
        mActivity = activity;
        mAccountInterface = accountInterface;
        mMailboxId = mailboxId;
        mToaster = toaster;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // Runs on a background thread, so the portal probe, which may block on the network, stays
        // off the UI thread.
        return mCaptivePortalCheck.inPortal();
    }

    /**
     * Runs on the UI thread after the probe, which is what allows starting activities and showing
     * toasts here.
     */
    @Override
    protected void onPostExecute(Boolean inCaptivePortal)
    {
        if (inCaptivePortal)
        {
            sLog.i("Still in captive portal - try to launch URL so user is taken to sign in screen");
            // Still in captive portal. Launch Browser intent
            Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(POST_LOGIN_REDIRECT_URL));
            // Opening an ordinary web page gives the portal a request to intercept and answer with
            // its sign-in screen; nothing is re-registered on this path.
            mActivity.startActivity(launchIntent);
        }
        else
        {
            sLog.i("No longer in captive portal - try to reregister");


            // A null interface means the service is not bound: the work is skipped with only a
            // warning, and the user sees no toast.
            if (mAccountInterface != null)
            {
                try
                {


                    // Out of captive portal.  Trigger REGISTER
                    // only if VoIP is allowed.
                    if (mAccountInterface.isVoipAllowed(mMailboxId))
                    {
                        // The success toast below is shown whether or not VoIP is allowed, as long
                        // as no AccountException is thrown first.
                        Intent registerIntent = new Intent(mActivity, AccessionService.class);
                        registerIntent.setAction("com.cysadex.cp.Gamma.call.action.REGISTER");
                        mActivity.startService(registerIntent);
                    }

                    // Tell the user our connection was successful
                    mToaster.showToast(
                        R.string.wifi_connection_successful,
                        Toast.LENGTH_SHORT);
                }
                catch(AccountException ex)
                {
                    sLog.i("Account exception checking captive portal");
                    // The exception decides how to inform the user, with this activity as context;
                    // the success toast is not shown on this path.
                    ex.handle(mActivity);
                }
            }
            else
            {
                sLog.w("Failed to do captive work since service not connected");
            }
        }
    }
}
