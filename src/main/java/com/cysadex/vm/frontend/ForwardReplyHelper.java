/*
 * Lets the user reply to or forward a message with either an email or an SMS/MMS application,
 * chosen from a single merged list handed to the base chooser. Once an app is picked,
 * pickAndStartActivity decides whether it came from the email list and takes the email or SMS
 * intent to match. If the matching map of recipients holds more than one entry, it returns a
 * dialog whose click handler fills in the chosen recipient, starts the app and logs analytics.
 * Otherwise it starts the app and logs at once. The shared mParams is written before every log.
 */
package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.common.frontend.ApplicationChoosingHelper;
import com.cysadex.common.frontend.NumbersAdapter;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class to help pick whether to reply or forward a message by email or SMS/MMS.
 */
public class ForwardReplyHelper extends ApplicationChoosingHelper {
    private static final Logger sLog = new Logger(ForwardReplyHelper.class);

    /**
     * Either list may be null and is then skipped, so two null lists give an empty list. Email
     * apps come before SMS apps, and an app in both lists appears twice.
     */
    private static List<ResolveInfo> mergeApps(List<ResolveInfo> emailApps,
                                               List<ResolveInfo> smsApps) {
        List<ResolveInfo> apps = new ArrayList<>();
        if (emailApps != null) {
            apps.addAll(emailApps);
        }
        if (smsApps != null) {
            apps.addAll(smsApps);
        }
        return apps;
    }

    private final Intent mEmailIntent;
    private final List<ResolveInfo> mEmailAppsList;
    /**
     * Both maps are keyed by the label shown in the dialog; the value is what goes into the
     * intent.
     */
    private final HashMap<String, String> mEmailAddresses;

    private final Intent mSmsIntent;
    private final HashMap<String, String> mNumbers;

    private final AnalyticsParams mParams;
    private final String mAnalyticsEvent;

    public ForwardReplyHelper(Context context,
                              String intentAction,
                              Intent emailIntent,
                              List<ResolveInfo> emailAppsList,
                              HashMap<String, String> emailAddresses,
                              Intent smsIntent,
                              List<ResolveInfo> smsAppsList,
                              HashMap<String, String> numbers,
                              AnalyticsParams params,
                              String analyticsEvent) {
        // We merge the list of email and SMS/MMS applications.
        super(context, intentAction, mergeApps(emailAppsList, smsAppsList), true);

        mEmailIntent = emailIntent;
        mEmailAppsList = emailAppsList;
        mEmailAddresses = emailAddresses;

        mSmsIntent = smsIntent;
        mNumbers = numbers;

        mParams = params;
        mAnalyticsEvent = analyticsEvent;
    }

    /**
     * An app found in the email list counts as email even if it is also an SMS app. Returns a
     * dialog that is created but not shown here, or null when the activity was started directly.
     */
    @Override
    protected Dialog pickAndStartActivity(ResolveInfo app) {
        // Are we forwarding with an email application?
        boolean emailAppSelected = (mEmailAppsList != null &&
                                    mEmailAppsList.contains(app));

        sLog.d("email application chosen: ", emailAppSelected);

        Intent intent;
        if (emailAppSelected) {
            intent = mEmailIntent;
        } else {
            intent = mSmsIntent;
        }

        // A null map or a single entry falls through to the last branch, which starts the intent
        // as it was given, with no recipient added here.
        if (emailAppSelected &&
            mEmailAddresses != null &&
            mEmailAddresses.size() > 1) {
            // Email - multiple email addresses, so ask the user.
            String[] addresses =
                mEmailAddresses.keySet().toArray(new String[mEmailAddresses.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.details_popup_menu_send_to);
            final Intent chosenIntent = intent;
            // The handler indexes the same array passed to setItems, so the clicked position and
            // the key always match even though HashMap key order is unspecified.
            builder.setItems(addresses, (dialog, position) -> {
                String email = mEmailAddresses.get(addresses[position]);
                sLog.user("Selected e-mail: ", email);
                chosenIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                startActivity(app, chosenIntent);

                // The "Reply or forward with" parameter is only added for these two event names;
                // other events are logged with mParams as it stands.
                if ("VM forward".equals(mAnalyticsEvent) || "VM replied".equals(mAnalyticsEvent)) {
                    mParams.put("Reply or forward with", "Email");
                }
                // Analytics are logged only once a recipient is picked. Dismissing the dialog logs
                // nothing.
                AnalyticsAgent.logEvent(mAnalyticsEvent, mParams);
            });
            return builder.create();
        } else if (!emailAppSelected && mNumbers != null && mNumbers.size() > 1) {
            // SMS/MMS - multiple numbers, so ask the user.
            String[] numbers = mNumbers.keySet().toArray(new String[mNumbers.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.details_popup_menu_send_to);
            final Intent chosenIntent = intent;
            builder.setAdapter(new NumbersAdapter(context, numbers), (dialog, position) -> {
                String number = mNumbers.get(numbers[position]);
                sLog.user("Selected number: ", number);
                // The chosen number becomes the data URI, so a map value of 123 gives "sms:123".
                chosenIntent.setData(Uri.parse("sms:" + number));
                startActivity(app, chosenIntent);

                if ("VM forward".equals(mAnalyticsEvent) || "VM replied".equals(mAnalyticsEvent)) {
                    mParams.put("Reply or forward with", "SMS");
                }
                AnalyticsAgent.logEvent(mAnalyticsEvent, mParams);
            });
            return builder.create();
        } else {
            // Only one value (e-mail address or number) - go with the default.
            startActivity(app, intent);
            if ("VM forward".equals(mAnalyticsEvent) || "VM replied".equals(mAnalyticsEvent)) {
                // The medium is taken from the same emailAppSelected test that chose the intent.
                mParams.put("Reply or forward with", emailAppSelected ? "Email" : "SMS");
            }
            AnalyticsAgent.logEvent(mAnalyticsEvent, mParams);
            return null;
        }
    }
}
