/*
 * Helpers that build AnalyticsParams for analytics events: network state from ConnectivityManager,
 * TelephonyManager and WifiManager, call media statistics from CallMediaStats, and message
 * attributes from a database cursor. Each helper fills a map, often with nested maps under short
 * keys, for the caller to pass to AnalyticsAgent logging. Other helpers turn codes into readable
 * labels and derive a numeric id for a Throwable.
 */
package com.cysadex.analytics;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.cysadex.common.Constants;
import com.cysadex.log.Logger;
import com.cysadex.network.Network;
import com.cysadex.pjsip.CallMediaStats;
import com.cysadex.util.Strings;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.interfaces.MessagesColumns;

import java.util.Locale;

public class AnalyticsUtils {
  private static final int sMaxLocationAgeForStatistics = 30;
  private final static Logger sLog = new Logger(AnalyticsUtils.class);

  private AnalyticsUtils() {
  }

  public static String phoneTypeToString(TelephonyManager mTelephonyMgr) {
    String retValue;
    switch(mTelephonyMgr.getPhoneType()) {
    case TelephonyManager.PHONE_TYPE_NONE  : retValue = "None"; break;
    case TelephonyManager.PHONE_TYPE_GSM   : retValue = "GSM";  break;
    case TelephonyManager.PHONE_TYPE_CDMA  : retValue = "CDMA"; break;
    case TelephonyManager.PHONE_TYPE_SIP   : retValue = "SIP";  break;
    // Unrecognised phone types are reported as "None", the same as PHONE_TYPE_NONE.
    default                                : retValue = "None"; break;
    }
    return retValue;
  }

  public static AnalyticsParams getNetworkAndGeoParams(Context context) {
    return getNetworkAndGeoParams(context, null);
  }

  /**
   * Result has the shape {"nwi": {...network fields...}}, with maybeAddGeoParams given the same
   * map afterwards.
   */
  public static synchronized AnalyticsParams getNetworkAndGeoParams(Context context, NetworkInfo nwi) {
    AnalyticsParams params = new AnalyticsParams(2);
    params.add("nwi", getNetworkParams(context, nwi));
    maybeAddGeoParams(context, params);
    return params;
  }

  public static void maybeAddGeoParams(Context context, AnalyticsParams params) {
  }

  public static AnalyticsParams getNetworkParams(Context context, NetworkInfo nwi) {
    AnalyticsParams params = new AnalyticsParams(10);
    if (nwi == null) {
      // With no NetworkInfo passed in, the currently active network is used instead.
      nwi = Network.getInstance(context).getActiveNetworkInfo();
    }
    if (nwi != null) {
      // The type name is lower-cased with Locale.US, so "WIFI" becomes "wifi"; a null name becomes
      // "null" through String.valueOf.
      params.add("nw", String.valueOf(nwi.getTypeName()).toLowerCase(Locale.US)).add("con", nwi.isConnected() ? 1 : 0);
      String subtype = nwi.getSubtypeName();
      if(!Strings.isEmpty(subtype)) {
          params.add("st", subtype);
      }
      String extraInfo = nwi.getExtraInfo();
      if(!Strings.isEmpty(extraInfo)) {
          params.put("add", extraInfo);
      }
      // Mobile networks add radio type, operator and country codes, plus a nested "sim" map with
      // the SIM's operator details.
      if (nwi.getType() == ConnectivityManager.TYPE_MOBILE) {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        params.add("rt",  mTelephonyMgr.getNetworkType());
        params.add("id",  mTelephonyMgr.getNetworkOperator());
        params.add("op",  mTelephonyMgr.getNetworkOperatorName());
        params.add("c",   mTelephonyMgr.getNetworkCountryIso());
        params.add("sim", new AnalyticsParams(3)
            .add("id",  mTelephonyMgr.getSimOperator())
            .add("op",  mTelephonyMgr.getSimOperatorName())
            .add("c",   mTelephonyMgr.getSimCountryIso()));
      }
      else if (nwi.getType() == ConnectivityManager.TYPE_WIFI) {
        WifiManager mUSWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo mUSWifiInfo = mUSWifiManager.getConnectionInfo();
        if (mUSWifiInfo != null) {
          String ssid = mUSWifiInfo.getSSID();
          // Strips one surrounding pair of quotes, so "\"Home\"" becomes "Home"; a null SSID
          // becomes an empty string.
          ssid = ssid != null ? ssid.replaceAll("^\"|\"$", "") : "";
          params.add("ls", mUSWifiInfo.getLinkSpeed())
                .add("bssid", mUSWifiInfo.getBSSID())
                .add("ssid", ssid)
                .add("rssi", mUSWifiInfo.getRssi())
                .add("mac", mUSWifiInfo.getMacAddress());
          DhcpInfo info = mUSWifiManager.getDhcpInfo();
          if (info != null) {
            // formatIpAddress turns the packed int gateway into dotted text.
            params.add("gw", Formatter.formatIpAddress(info.gateway));
          }
        }
      }
    } else {
      // No network at all is reported as nw "NONE" and con 0.
      params.add("nw", "NONE").add("con", 0);
    }

    return params;
  }

  public static AnalyticsParams addCallStatsParams(AnalyticsParams params, CallMediaStats stats, int starttimeinsec) {
    if (stats != null) {
      // With stats present the map gains cdc, cid, len, and the receive and transmit blocks nwr
      // and nwt; null stats leave params unchanged.
      addCodecInfo(params, stats).add("cid", stats.mCallId).add("len", starttimeinsec);
      addCallStatsRtcp(params, stats, stats.rx, 0);
      addCallStatsRtcp(params, stats, stats.tx, 1);
    }
    return params;
  }

  public static AnalyticsParams addCodecInfo(AnalyticsParams params, CallMediaStats stats) {
    // Send back the codec name and clock rate in kHz
    params.add("cdc", new AnalyticsParams(2)
      .add("n", stats.mCodecName).add("khz", stats.mClockRate/1000));
    return params;
  }

  private static void addCallStatsRtcp(AnalyticsParams params,
                                       CallMediaStats stats,
                                       CallMediaStats.RTCP rtcp,
                                       int param) {
    AnalyticsParams statsParams = new AnalyticsParams(40);
    // The nested map is attached before filling, so an empty object is sent when neither branch
    // below adds anything.
    params.put(param == 0 ? "nwr" : "nwt", statsParams);

    // The receive side always gets "rr", while the transmit side gets it only when updateRtcp is
    // nonzero. The ssrc is written as eight upper-case hex digits, so 255 becomes "000000FF".
    if (param == 0 || rtcp.updateRtcp != 0) {
      statsParams.add("rr", new AnalyticsParams()
        .add("ssrc", String.format("%08X", rtcp.ssrc))
        .add("bs", rtcp.bytes)
        .add("ps", rtcp.pkt)
        .add("lst", rtcp.loss)
        .add("j", rtcp.jitter.last/1000));
      if (param == 1) {
        // The round-trip value is added only to the transmit block.
        statsParams.put("rtprtt", stats.rtt_calculated_via_RR_lastseqno);
      }
    }

    // Extended-report data is added only when updateRtcpXr is nonzero. An mos_cq of 127 is
    // reported as 0.
    if (rtcp.updateRtcpXr != 0) {
      AnalyticsParams jitter = new AnalyticsParams(3)
        .add("am", rtcp.jb_abs_max)
        .add("mx", rtcp.jb_max)
        .add("nm", rtcp.jb_nom);

      statsParams.add("xr", new AnalyticsParams()
        .add("bdn", rtcp.burst_den)
        .add("bdr",rtcp.burst_dur)
        .add("gdn",rtcp.gap_den)
        .add("gdr",rtcp.gap_dur)
        .add("dr", rtcp.discard_rate)
        .add("lr", rtcp.loss_rate)
        .add("esd", rtcp.end_sys_delay)
        .add("rtt", rtcp.rnd_trip_delay)
        .add("mcq", rtcp.mos_cq == 127 ? 0 : rtcp.mos_cq)
        .add("jb", jitter));
    }
  }


  public static AnalyticsParams getParamsForMessage(Cursor translatedMessage) {
    AnalyticsParams ret = new AnalyticsParams();
    // Only populate params if we need
    if (AnalyticsAgent.isLoggingEnabled()) {
      switch(translatedMessage.getInt(DBUtils.MC_COL_TYPE)) {
        case MessagesColumns.TYPE_REPORT:
          ret.put("Type", "Report");
          break;
        case MessagesColumns.TYPE_FAX:
          ret.put("Type", "Fax");
          break;
        case MessagesColumns.TYPE_REMINDER:
          ret.put("Type", "Missed reminder");
          break;
        case MessagesColumns.TYPE_VIDEO:
          ret.put("Type", "Video");
          break;
        // Any type not listed above is labelled "Voicemail".
        default:
          ret.put("Type", "Voicemail");
          break;
      }
      // Only a stored 1 counts as deleted or read; every other value gives "Normal" or "Unread".
      boolean deleted = (translatedMessage.getInt(
          translatedMessage.getColumnIndex("deleted")) == 1);
      ret.put("DeletedStatus", deleted ? "Deleted" : "Normal");
      boolean isRead = (translatedMessage.getInt(
          translatedMessage.getColumnIndex("read")) == 1);
      ret.put("ReadStatus", isRead ? "Read" : "Unread");
    }
    return ret;
  }

  public static int calcErrorId(Throwable t) {
    int id = 0;
    StackTraceElement[] elems = t.getStackTrace();
    // check maybe we got cause...
    if ((elems == null || elems.length == 0) && t.getCause() != null) {
      elems = t.getCause().getStackTrace();
    }
    if (elems != null && elems.length > 0) {
      StackTraceElement trace = elems[0];
      String tmp = (trace.getClassName() + trace.getLineNumber() + t.getMessage());
      id = tmp.hashCode();
    }
    return id;
  }

  public static String calcValueForCallType(int callType) {
    switch (callType) {
      case 1  : return "Received";
      case 2  : return "Made"; 
      case 3  : return "Missed"; 
      case 4  : return "Rejected"; 
      // Codes outside 1 to 4 give "Unknown type".
      default : return "Unknown type"; 
    }
  }

  public static String getLatestSipCallId(Context context) {
    // Returns "Unknown" when no call id has been stored.
    return Constants.getString(context, "SipCallID", "Unknown");
  }

  /**
   * Called from AnalyticsAgent.onAppStart after the environment has been filled in.
   */
  public static synchronized void init(Context context) {
  }
}
