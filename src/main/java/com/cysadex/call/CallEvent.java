/*
 * Enumerates the call quality and network events a call can raise. Each carries fixed flags for
 * whether a toast may be shown, whether the problem is ongoing, whether switching may help and
 * whether a grace period applies. Each also has resource IDs for the toast text, an optional
 * switching text and the icon. The two constructors set these values once; the getters only read
 * them.
 */
package com.cysadex.call;

import com.cysadex.cp.Gamma.R;

public enum CallEvent
{
  CHANGED_WIFI_ACCESS_POINT(true, false,
                            false, false,
                            R.string.call_event_toast_changed_wifi_access_points,
                            R.drawable.qoe_switchaps_small),
  MOVED_NETWORKS(true, false,
                 false, false,
                 R.string.call_event_toast_moved_networks,
                 R.drawable.qoe_switchnetworks_small),
  LOST_WIFI_CONNECTION(true, true,
                       false, false,
                       R.string.call_event_toast_lost_network_wifi,
                       R.drawable.qoe_lostwifi_small),
  LOST_3G_CONNECTION(true, true,
                     false, false,
                     R.string.call_event_toast_lost_network_3g,
                     R.drawable.qoe_lostdata_small),
  /**
   * Has no toast, so its text and icon IDs are -1, and getToastTextResIdSwitch also returns -1 for
   * it.
   */
  NO_PACKETS_RECEIVED_LONG_TERM(false, false,
                                false, false,
                                -1, -1),
  NO_PACKETS_RECEIVED_SHORT_TERM(true, false,
                                 true, true,
                                 R.string.call_event_toast_poor_network_quality,
                                 R.drawable.qoe_noaudio_small),
  POOR_QUALITY_ON_WIFI(true, true,
                       true, true,
                       R.string.call_event_toast_poor_network_quality,
                       R.string.call_event_toast_poor_network_quality_switch,
                       R.drawable.qoe_packetloss_small),
  POOR_QUALITY_ON_3G(true, true,
                     true, true,
                     R.string.call_event_toast_poor_network_quality,
                     R.string.call_event_toast_poor_network_quality_switch,
                     R.drawable.qoe_packetloss_small),
  POOR_QUALITY_ON_WIFI_REMOTE(true, true,
                              true, true,
                              R.string.call_event_toast_poor_network_quality_remote,
                              R.string.call_event_toast_poor_network_quality_remote_switch,
                              R.drawable.qoe_packetloss_uplink_small),
  POOR_QUALITY_ON_3G_REMOTE(true, true,
                            true, true,
                            R.string.call_event_toast_poor_network_quality_remote,
                            R.string.call_event_toast_poor_network_quality_remote_switch,
                            R.drawable.qoe_packetloss_uplink_small),
  /**
   * Uses 0 rather than -1 for its resources, so getToastTextResIdSwitch returns 0 for it.
   */
  EXTRA_REMOTE_IDENTITY_CHANGE(false, false,
                               false, false,
                               0, 0),
  /**
   * The override returns true whatever the flag says; here the flag is true as well.
   */
  CPU_BOUND(true, false,
            false, true,
            R.string.call_event_toast_cpu_bound,
            R.drawable.qoe_cpubound_small) {
    @Override
    public boolean showToast() {
      return true;
    }
  },
  ;

  // Grace period applied to events that have grace time.
  private static final int CALL_EVENT_GRACE_TIME_IN_MILLIS = 10000;

  /**
   * @param showToast - Should it be possible to have a toast for this event.
   * @param isPersistent - Whether this event represents an ongoing problem.
   * @param willSwitchingHelp - Will it help to try switching in response to
   *        this event.
   * @param hasGraceTime - Whether this event gets a grace period.
   * @param toastText - The resource ID of the toast text.
   * @param toastIcon - The resource ID of the toast icon.
   */
  CallEvent(boolean showToast,
            boolean isPersistent,
            boolean willSwitchingHelp,
            boolean hasGraceTime,
            int toastText,
            int toastIcon)
  {
    mShowToast = showToast;
    mIsPersistent = isPersistent;
    mWillSwitchingHelp = willSwitchingHelp;
    // hasGraceTime maps to 10000 ms or to 0. Six constants get the grace period:
    // NO_PACKETS_RECEIVED_SHORT_TERM, the four POOR_QUALITY ones and CPU_BOUND.
    mGraceTimeInMillis = hasGraceTime ? CALL_EVENT_GRACE_TIME_IN_MILLIS : 0;
    mToastTextResId = toastText;
    mToastIconResId = toastIcon;
  }

  /**
   * @param toastTextMessageSwitch - The resource ID of the toast text used
   *        when switching.
   */
  CallEvent(boolean showToast,
            boolean isPersistent,
            boolean willSwitchingHelp,
            boolean hasGraceTime,
            int toastText,
            int toastTextMessageSwitch,
            int toastIcon)
  {
    this(showToast, isPersistent, willSwitchingHelp, hasGraceTime, toastText, toastIcon);
    // It is assigned after delegating with this(...), which is why the field is not final.
    // Constants built with six arguments keep its initial -1.
    mToastTextResIdSwitch = toastTextMessageSwitch;
  }

  public boolean showToast() { return mShowToast; }
  public boolean isPersistent() { return mIsPersistent; }
  public boolean willSwitchingHelp() { return mWillSwitchingHelp; }
  public int getGraceTimeInMillis() { return mGraceTimeInMillis; }

  public int getToastTextResId() { return mToastTextResId; }
  /**
   * Falls back to the normal text when no switching text was given. Example:
   * CHANGED_WIFI_ACCESS_POINT returns its own toast text, while POOR_QUALITY_ON_WIFI returns the
   * _switch string.
   */
  public int getToastTextResIdSwitch()
  {
    return (mToastTextResIdSwitch == -1) ? mToastTextResId : mToastTextResIdSwitch;
  }
  public int getToastIconResId() { return mToastIconResId; }

  private final boolean mShowToast;
  private final boolean mIsPersistent;
  private final boolean mWillSwitchingHelp;
  private final int mGraceTimeInMillis;
  private final int mToastTextResId;
  private int mToastTextResIdSwitch = -1;
  private final int mToastIconResId;
}
