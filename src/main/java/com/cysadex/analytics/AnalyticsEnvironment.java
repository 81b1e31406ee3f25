/*
 * Holds device, build and locale details gathered for analytics and turns them into a JSON object.
 * AnalyticsAgent fills the public fields once at app start. toJsonObject refreshes timezone and
 * language through AnalyticsAgent.updateEnvironment, then copies each instance field by
 * reflection, optionally under the short tags in sMapping. It can also append the user's dn from
 * SipStore.
 */
package com.cysadex.analytics;

import android.content.Context;

import com.cysadex.call.SipStore;
import com.cysadex.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.json.JSONObject;

public class AnalyticsEnvironment {
  private static final Logger sLog = new Logger(AnalyticsEnvironment.class);

  public float timezone;
  public String language;
  public String product;
  public String version;
  public int    dev_build;
  public long   buildTime;
  public String host;
  public String cust;
  public String osVersion;
  public String model;
  public String device;
  public String carrierBrand;
  public String manufacturer;
  public String os;
  public String id;
  public boolean sslEnabled;
  public String sipUserAgent;
  public String phoneType;
  public String brd;
  public boolean usingCDAP;

  private static final boolean sUseShortNames = true;
  private static final HashMap<String, String> sMapping;

  static {
    // Fourteen entries. Any instance field without one (language, id, sslEnabled, sipUserAgent,
    // brd, usingCDAP) is left out of short-name output.
    sMapping = new HashMap<String, String>(15);
    // Short names to be used for each parameter
    sMapping.put("product", "prd");
    sMapping.put("version", "v");
    sMapping.put("dev_build", "dev");
    sMapping.put("buildTime", "bt");
    sMapping.put("host", "cpd");
    sMapping.put("cust", "cpc");
    sMapping.put("osVersion", "osv");
    sMapping.put("device", "dv");
    sMapping.put("manufacturer", "mf");
    sMapping.put("carrierBrand", "crb");
    sMapping.put("model", "mod");
    sMapping.put("timezone", "tz");
    sMapping.put("os", "os");
    sMapping.put("phoneType", "pt");
  }

  public JSONObject toJsonObject(Context context, boolean includeDn, boolean useShortNames) {
    AnalyticsAgent.updateEnvironment(context, this);
    JSONObject json = new JSONObject();

    for (Field field : AnalyticsEnvironment.class.getDeclaredFields()) {
      try {
        // Static members such as sLog and sMapping are skipped, so only the data fields are
        // exported.
        if (!Modifier.isStatic(field.getModifiers())) {
          String tag = field.getName();
          if (useShortNames) {
            tag = sMapping.get(tag);
          }

          if (tag == null) {
            continue;
          }

          Object value = field.get(this);
          if ("prd".equals(tag)) {
            // Removes every "Android" from the product, so "AccessionMobileAndroid" is sent as
            // "AccessionMobile".
            value = ((String) value).replace("Android", "");
          }

          // Null fields are omitted, while primitive fields are boxed and so are never null here.
          if (value != null) {
            json.put(tag, value);
          }
        }
      }
      catch (Exception e) {
        // An exception on one field is logged and only that field is lost; the loop goes on with
        // the rest.
        sLog.e(e);
      }
    }

    if (includeDn) {
      try {
        sLog.d("Adding dn to output");
        SipStore store = SipStore.getInstance(context);
        // A missing store or username simply leaves dn out of the output.
        String dn = store != null ? store.getCPUsername() : null;

        if (dn != null) {
          json.put("dn", dn);
        }
      }
      catch (Exception e) {
        sLog.e(e);
      }
    }

    return json;
  }
}
