package com.cysadex.common.frontend;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.StrictMode;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.vm.frontend.ForwardReplyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class for email functionality.
 */
public class EmailHelper {
    private final Context mContext;
    private static final Logger sLog = new Logger(EmailHelper.class);

    public EmailHelper(Context context) {
        mContext = context;
    }

    /**
     * Find Applications that can send emails.
     */
    public static List<ResolveInfo> getEmailApplications(PackageManager packageManager) {
        // Applications that can send emails should declare that they can handle the
        // SENDTO intent with a data uri of mailto:.
        List<ResolveInfo> emailApps = new ArrayList<ResolveInfo>();
        Intent sendToIntent = new Intent(Intent.ACTION_SENDTO);
        sendToIntent.setData(Uri.parse("mailto:"));
        emailApps.addAll(packageManager.queryIntentActivities(sendToIntent, 0));
        sLog.d("number of email Apps: ", emailApps.size());

        return emailApps;
    }

    /**
     * Send an email to the given address using an email application chosen via
     * {@link ForwardReplyHelper}, or show an error dialog if there is no email application.
     */
    public void sendEmail(String contactPhoneNumber) {
        // The argument is used as the recipient email address.
        sLog.d("Send email to ", contactPhoneNumber);
        List<ResolveInfo> emailApps =
                getEmailApplications(mContext.getPackageManager());

        if (emailApps.isEmpty()) {
            sLog.d("No email applications");
            ApplicationChoosingHelper.showErrorMessage(mContext,
                mContext.getString(R.string.no_client_title),
                mContext.getString(R.string.no_email_client_message));
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // EXTRA_EMAIL takes an array of addresses. Here it holds exactly one.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ contactPhoneNumber });
            intent.setType("text/plain");

            // Only one email address is supported.
            HashMap<String,String> keyToEmailAddresses = new HashMap<String,String>();
            // Key and value are the same single address.
            keyToEmailAddresses.put(contactPhoneNumber, contactPhoneNumber);
            new ForwardReplyHelper(mContext,
                                   mContext.getString(R.string.send_email),
                                   intent, emailApps,
                                   keyToEmailAddresses,
                                   null, null, null, null,
                                   "Contact emailed")
                    .chooseApplication();
        }
    }

    /**
     * Let the user pick an email application and launch it, or show an error dialog if
     * there is no email application.
     */
    public void openEmailApp() {
        if (getEmailApplications(mContext.getPackageManager()).isEmpty()) {
            sLog.d("No email applications");
            ApplicationChoosingHelper.showErrorMessage(mContext,
                                                       mContext.getString(R.string.no_client_title),
                                                       mContext.getString(R.string.no_email_client_message));
        } else {
            List<ResolveInfo> apps = EmailHelper.getEmailApplications(mContext.getPackageManager());
            ApplicationChoosingHelper helper = new ApplicationChoosingHelper(mContext,
                    mContext.getString(R.string.find_login_details_chose_email), apps, true) {
                @Override
                protected Dialog pickAndStartActivity(ResolveInfo pick) {
                    String packageName = pick.activityInfo.packageName;
                    sLog.user("Starting application with name package", packageName);
                    Intent intent = EmailHelper.this.mContext.getPackageManager().getLaunchIntentForPackage(packageName);

                    // Relax the VM policy before launching the email app.
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                    try {
                        EmailHelper.this.mContext.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        sLog.e(ex, "Failed starting email app");
                    }

                    // Null means no further dialog is shown after launching.
                    return null;
                }
            };

            if (helper.chooseApplicationDialog() != null) {
                helper.chooseApplicationDialog().show();
            }
        }
    }
}
