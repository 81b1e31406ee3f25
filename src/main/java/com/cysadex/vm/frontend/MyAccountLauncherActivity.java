/*
 * Builds a browser intent for the branded account page, filling placeholders in the configured
 * account URL with the stored SIP username and password.
 */
package com.cysadex.vm.frontend;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.cysadex.call.SipStore;
import com.cysadex.common.BrandingUtils;
import com.cysadex.launcher.frontend.LauncherActivity;

import java.util.regex.Matcher;

import org.koin.java.KoinJavaComponent;

public class MyAccountLauncherActivity extends LauncherActivity{
    @Nullable
    @Override
    public Intent getStartingIntent(long eventID) {
        String accountURL = KoinJavaComponent.get(BrandingUtils.class).getMyAccountUrl();
        // With no configured URL, null is returned and nothing is launched.
        if (accountURL != null) {
            SipStore sipStore = SipStore.getInstance(this);
            if (sipStore != null) {
                // Only the first $1 and the first $2 are replaced, and quoteReplacement stops a $
                // or backslash in a value being read as a group reference; for example, with
                // username bob, ...?u=$1 becomes ...?u=bob.
                if (accountURL.indexOf("$1") != -1) {
                    accountURL = accountURL.replaceFirst("\\$1", Matcher.quoteReplacement(sipStore.getCPUsername()));
                }
                if (accountURL.indexOf("$2") != -1) {
                    accountURL = accountURL.replaceFirst("\\$2", Matcher.quoteReplacement(sipStore.getCPPassword()));
                }
            }
        } else { return null; }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(accountURL));
        return browserIntent;
    }
}
