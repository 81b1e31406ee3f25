package com.cysadex.analytics;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Utils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.pjsip.PJSUA;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.koin.java.KoinJavaComponent;

public class AnalyticsAgent {
  /**
   * Every dispatch loop below walks this array in this order.
   */
  private static final AnalyticsImplementation[] sImplementations;
  static {
    sImplementations = new AnalyticsImplementation[] {
        new VerboseAnalytics(),
        new InHouseAnalytics(),
        new SASAnalytics(),
        new InHouseAnalyticsFiltered1()
    };
  }

  private AnalyticsAgent() {
  }

  /**
   * Called when the GUI starts from any entry point.
   */
  public static void onAppStart(Context context) {
    // The environment is built before any implementation starts, and all of them receive the same
    // instance.
    AnalyticsEnvironment e = fillInEnvironment(context);
    AnalyticsUtils.init(context);
    for (AnalyticsImplementation implementation : sImplementations) {
      implementation.onAppStart(context, e);
    }
  }

  /**
   * Step 1 in initialising analytics:
   * Assemble all the environment details used by Analytics into an
   * AnalyticsEnvironment object.
   */
  private static AnalyticsEnvironment fillInEnvironment(Context context) {
    AnalyticsEnvironment e = new AnalyticsEnvironment();
    BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    e.osVersion = Build.VERSION.RELEASE;
    e.model = Build.MODEL;
    e.device = Build.DEVICE;
    e.manufacturer = Build.MANUFACTURER;
    e.carrierBrand = Build.BRAND;
    TelephonyManager mTelephonyMgr = (TelephonyManager) context.getApplicationContext().getSystemService(
        Context.TELEPHONY_SERVICE);
    e.phoneType = AnalyticsUtils.phoneTypeToString(mTelephonyMgr);
    e.id = Utils.getClientId(context);

      String originalVN = brandingUtils.getVersion();
      // now to truncate everything from the third dot onwards
      int dotCounter = 0;
      int iCutPoint;
      // This keeps everything before the third dot: "1.2.3.4567" becomes "1.2.3". With fewer than
      // three dots the loop ends at length(), so "1.2" is kept whole.
      for (iCutPoint = 0; iCutPoint < originalVN.length(); iCutPoint++) {
        if (originalVN.charAt(iCutPoint) == '.') {
          dotCounter++;
          if (dotCounter == 3) {
            break;
          }
        }
      }
      e.version = originalVN.substring(0, iCutPoint);
    e.buildTime = Utils.getBuildTime(context);
    e.product = "AccessionMobileAndroid";
    e.os = "Android";
    
    e.brd = context.getString(R.string.BRAND_SPECIFIC_ANALYTICS_ID);
    // If undefined, then set to null so that it's not output
    if(e.brd.length() <= 0) {
    	e.brd = null;
    }
   
    // Hard-wire to zero
    e.dev_build = 0;
    
    e.usingCDAP = false;

    // Ask pjsip for the SIP user agent string,
    // but only if the application is allowed to make VoIP calls at the moment.
    if (brandingUtils.isSoftphoneAllowed()) {
      e.sipUserAgent = PJSUA.getSIPUserAgent(context);
    }
    updateEnvironment(context, e);
    return e;
  }

  /**
   * Step 2 in initialising analytics:
   * This refreshes environment values that could change as the application runs,
   * ie the language and timezone. 
   */
  public static void updateEnvironment(Context context, AnalyticsEnvironment e) {
    // The raw offset ignores daylight saving, and float division keeps fractional hours: +5:30
    // gives 5.5, and -18000000 ms gives -5.0.
    e.timezone = TimeZone.getDefault().getRawOffset() / (3600.0f * 1000.0f);
    e.language = Locale.getDefault().toString();
  }

  /**
   * Log an Analytics event to every implementation that has logging enabled.
   * 
   * @param event A string defining the event type
   * @param paramsList Optional key-value pairs, alternating key and value, with additional information about the event
   */
  public static void logEvent(String event, Object... paramsList) {
    AnalyticsParams params = new AnalyticsParams(paramsList);
    logEvent(event, params);
  }

  public static void logInHouseEvent(String event, Object... paramsList) {
    AnalyticsParams params = new AnalyticsParams(paramsList);
    logInHouseEvent(event, params);
  }

  public static void logEvent(String event, AnalyticsParams params) {
    logEvent(event, params, null);
  }

  public static void logInHouseEvent(String event, AnalyticsParams params) {
    logInHouseEvent(event, params, null);
  }

  public static void logEvents(List<AnalyticsEvent> events) {
    for (AnalyticsEvent event : events) {
      // Params may be null here for events built without parameters, and null is passed through
      // unchanged.
      logEvent(event.mEvent, event.mParams, null);
    }
  }

  public static void logEvent(String event, final AnalyticsParams iparams, AnalyticsTrail iTrail) {
    for (AnalyticsImplementation implementation : sImplementations) {
      if (implementation.isLoggingEnabled()) {
        implementation.logEvent(event, iparams, iTrail);
      }
    }
  }

  public static void logInHouseEvent(String event, final AnalyticsParams iparams, AnalyticsTrail iTrail) {
    for (AnalyticsImplementation implementation : sImplementations) {
      // instanceof also matches any subclass of InHouseAnalytics.
      if (implementation instanceof InHouseAnalytics && implementation.isLoggingEnabled()) {
        implementation.logEvent(event, iparams, iTrail);
      }
    }
  }

  public static void logServiceEvent(String event, Object... paramsList) {
    logEvent(event, paramsList);
  }

  public static void logServiceEvent(String event, final AnalyticsParams params) {
    logEvent(event, params);
  }

  public static boolean isLoggingEnabled() {
    // The result is true if at least one implementation logs. Non-short-circuit |= still queries
    // every implementation.
    boolean rc = false;
    for (AnalyticsImplementation implementation : sImplementations) {
      rc |= implementation.isLoggingEnabled();
    }
    return rc;
  }

  public static boolean isExternalAnalyticsAvailable() {
    boolean rc = false;
    for (AnalyticsImplementation implementation : sImplementations) {
      // This ignores the user's analytics setting; it checks only whether an implementation is
      // enabled and externally visible.
      rc |= implementation.isImplementationEnabled() && implementation.isExternallyVisible();
    }
    return rc;
  }

  public static void logServiceUserEvent(String event, Object... paramsList) {
    logEvent(event, paramsList);
  }

  public static void logServiceUserEvent(String event, final AnalyticsParams params) {
    logEvent(event, params);
  }

  public static void logServiceUserEvent(String event, final AnalyticsParams params,
      AnalyticsTrail iTrail) {
    logEvent(event, params, iTrail);
  }

  public static void onAppCrash(Throwable e, boolean fCaught) {
    // The id is computed once, so the Crash event and every onError call carry the same value.
    int id = AnalyticsUtils.calcErrorId(e);
    // Each enabled implementation receives both this event and the onError call below. A null
    // message is stored as a null value.
    logEvent("Crash", "Reason", e.getMessage(), "ID", id, "Exception caught", fCaught);
    for (AnalyticsImplementation implementation : sImplementations) {
      if (implementation.isLoggingEnabled()) {
        implementation.onError(fCaught, id, e.getClass().toString(), e.getMessage(), e);
      }
    }
  }
}
