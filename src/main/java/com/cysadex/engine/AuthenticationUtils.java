package com.cysadex.engine;

import android.os.Build;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Utils;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.koin.java.KoinJavaComponent;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class AuthenticationUtils {
    private AuthenticationUtils() {
    }

    /**
     * Adds authentication credentials that are common across all types to the list
     * @param params       the list to update
     * @param engineCtx    the engine context
     */
    public static void addBasicParams(List<BasicNameValuePair> params, EngineContext engineCtx) {
        // BrandingUtils is resolved from Koin on each call, so Koin must be started before this
        // runs. The six pairs are appended without checking for existing keys.
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

        params.add(new BasicNameValuePair("computerID", Utils.getClientId(engineCtx)));
        params.add(new BasicNameValuePair("platform", "Accession"));
        params.add(new BasicNameValuePair("device", "Android"));
        params.add(new BasicNameValuePair("deviceOS", Build.VERSION.RELEASE));

        params.add(new BasicNameValuePair("ApplicationVersion", brandingUtils.getVersion()));
        params.add(new BasicNameValuePair("ApplicationID", brandingUtils.getApplicationID()));
    }
}
