package com.cysadex.pjsip;

import com.cysadex.common.PasswordStore;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.LoginActivity;
import com.cysadex.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the data retrieved from the PPS
 */
public class PPSData implements Serializable {
	private static final Logger sLog = new Logger(LoginActivity.class);

	public static final String VIDEO_CODEC = "h264_unified";

	// Values for the SIP transport security.
	public static final int SIP_TRANSPORT_UDP = 0;
	/**
	 * toString() prints UDP, TCP or TLS for these three values and "Unknown" for any other.
	 */
	public static final int SIP_TRANSPORT_TCP = 1;
	public static final int SIP_TRANSPORT_TLS = 2;

	// The SIP provider's domain
	public String mDomain;

	// The outbound proxies (may be null)
	public String[] mOutboundProxy;

	// Credentials for connecting to the PCC
	public String mUserName;
	public String mAuthUserName;

	// The SIP transport security mode.
	public int mSipTransport;

	// How long the phone waits for registration to succeed
	public int mRegisterTimeout;

	// Whether or not the PPS has sent client with its MetaQR settings set to true
	public boolean mMetaQREnabled;

	// Whether MetaQR is enabled for audio
	public boolean mMetaQRAudioEnabled;

	// Wifi and Cell keepalive intervals
	public int mWifiKeepalive;
	public int mCellKeepalive;

	// The period the phone waits before reloading settings from the PPS
	public int mPPSRefreshTime;

	// A user can only enable cell VoIP if it's explicitly allowed to
	public boolean mUserCanSetAllowCellVoip;
	public boolean mAllowCellVoip;

	// A user can only use the client on its primary phone if it's explicitly
	// allowed to
	public boolean mUserCanSetPrimaryPhone;
	public boolean mPrimaryPhoneSetting;

	// The list of codecs to be used when on Wifi and Cell.
	public String[] mWifiCodecs;
	public String[] mCellCodecs;

	// Whether media packets are to be duplicated both over WiFi and cellular
	// simultaneously
	public boolean mDuplicateMediaPackets;

	// A list of phone numbers or regular expressions which, when dialled from
	// the client, will cause it to pass the dial request to the native dialler
	// to be launched into the native call.
	public List<String> mNativeNumbers = new ArrayList<String> ();
	/**
	 * Both lists start empty rather than null.
	 */
	public List<String> mNativeNumberRegexes = new ArrayList<String> ();

	// URL to the refresh PPS (may be null)
	public String mRefreshURL;

	// What mechanism the IM provisioning profile is distributed with.
	public String mImProvisioningMethod;

    // The SIP domain for IM messages
    // (may be null)
	public String mImDomain;

	// Whether the domain of incoming messages should be enforced to match mImDomain.
	public boolean mImEnforceDomain;

	// Whether analytics should be sent to SASServer.
	public boolean mSasAnalytics;

	// ---------------------------------------------------------------------
	// Silk codec settings
	// ---------------------------------------------------------------------

	public boolean mSilkUseDtx;
	/**
	 * FEC defaults to on, while every other flag here defaults to false.
	 */
	public boolean mSilkUseFec = true;
	public int mSilkComplexity;

	// ---------------------------------------------------------------------
	// Behaviour when rejecting incoming calls
	// ---------------------------------------------------------------------
	public boolean mSendDeclineOnCallRejection;

	public int mTxLoss;
	public int mRxLoss;	

	// Whether NFC is enabled on this flavour or not.
	public boolean mNfcEnabled;

	public boolean mUse8kAudio;

	private String getPassword() {
		return PasswordStore.retrieveSipPassword();
	}

	/**
	 * The password is kept in PasswordStore, not in a field, so it is never serialized with this
	 * object and never appears in toString().
	 */
	public void setPassword(String password) {
		PasswordStore.storeSipPassword(password);
	}

	@Override
	public String toString() {
		// Only a subset of the fields is printed. The Silk, loss, NFC and 8k audio settings are
		// left out.
		return new StringBuilder()
				.append("\n\tmDomain=")
				.append(mDomain)
				.append("\n\tmOutboundProxy=")
				.append(Arrays.toString(mOutboundProxy))
				.append("\n\tmUserName=")
				.append(mUserName)
				.append("\n\tmAuthUserName=")
				.append(mAuthUserName)
				.append("\n\tmSipTransport=")
				.append(mSipTransport == PPSData.SIP_TRANSPORT_UDP ? "UDP"
						: mSipTransport == PPSData.SIP_TRANSPORT_TCP ? "TCP"
								: mSipTransport == PPSData.SIP_TRANSPORT_TLS ? "TLS"
										: "Unknown")
				.append("\n\tmRegisterTimeout=")
				.append(mRegisterTimeout)
				.append("\n\tmMetaQREnabled=")
				.append(mMetaQREnabled)
				.append("\n\tmMetaQRAudioEnabled=")
				.append(mMetaQRAudioEnabled)
				.append("\n\tmWifiKeepalive=")
				.append(mWifiKeepalive)
				.append("\n\tmCellKeepalive=")
				.append(mCellKeepalive)
				.append("\n\tmPPSRefreshTime=")
				.append(mPPSRefreshTime)
				.append("\n\tmUserCanSetCellVoip=")
				.append(mUserCanSetAllowCellVoip)
				.append("\n\tmAllowCellVoip=")
				.append(mAllowCellVoip)
				.append("\n\tmUserCanSetPrimaryPhone=")
				.append(mUserCanSetPrimaryPhone)
				.append("\n\tmPrimaryPhoneSetting=")
				.append(mPrimaryPhoneSetting)
				.append("\n\tmWifiCodecs=")
				.append(Arrays.toString(mWifiCodecs))
				.append("\n\tmCellCodecs=")
				.append(Arrays.toString(mCellCodecs))
				.append("\n\tmDuplicateMediaPackets=")
				.append(mDuplicateMediaPackets)
				.append("\n\tmNativeNumbers=")
				.append(mNativeNumbers)
				.append("\n\tmNativeNumberRegexes=")
				.append(mNativeNumberRegexes)
				.append("\n\tmRefreshURL=")
				.append(mRefreshURL)
				.append("\n\tmImProvisioningMethod=")
				.append(mImProvisioningMethod)
				.append("\n\tmImDomain=")
				.append(mImDomain)
				.append("\n\tmImEnforceDomain=")
				.append(mImEnforceDomain)
				.append("\n\tmSasAnalytics=")
				.append(mSasAnalytics)
				.append("\n\tmSendDeclineOnCallRejection=")
				.append(mSendDeclineOnCallRejection)
				.toString();
	}

	/**
	 * Checks whether this object is valid. At the minimum the user name needs
	 * to be non-empty
	 *
	 * @return True if this object is valid
	 */
	public boolean isValid() {
		// Only the user name is checked, so every other field may still hold its default.
		boolean valid = !Strings.isEmpty(mUserName);
		sLog.i("PPSData valid: ", String.valueOf(valid));

		return valid;
	}
}
