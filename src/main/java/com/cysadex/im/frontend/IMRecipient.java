package com.cysadex.im.frontend;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cysadex.call.SipStore;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.contacts.ChatAddressUtils;
import com.cysadex.contacts.ContactName;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.im.IMSystem;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * This class represents a potential recipient for an IM message. We identify
 * the recipient using a string - a SMS number, JID or (within our system) a
 * contact ID.
 */
public class IMRecipient implements Parcelable {
	private final static Logger sLog = new Logger(IMRecipient.class);

	private final String mName;
	private final String mIdentifier;
	private final boolean mIsSms;
	private final boolean mIsGroupContact;
	private final String mNumberType;

	/**
	 * Every recipient has a non-null identifier; an empty name is stored as null, so name
	 * comparisons only need to handle null.
	 */
	private IMRecipient(String name, String identifier, boolean isGroupContact,
						boolean isSms, String numberType) {
		if (identifier == null) {
			throw new NullPointerException("Null identifier for IMRecipient");
		}

		mName = Strings.isEmpty(name) ? null : name;
		mIdentifier = identifier;
		mIsGroupContact = isGroupContact;
		mIsSms = isSms;
		mNumberType = numberType;
	}
	/**
	 * Create a new IMRecipient for sending an outgoing SMS, with the number
	 * formatted by the provided number formatter.
	 */
	public static IMRecipient fromSms(String name, String address,
							  		CommPortalPhoneNumberUtil formatter) {
		// The identifier is kept in the formatter's edit format, not E.164 as in forDialout.
		String numberToEdit = formatter.formatNumberToEdit(address);
		return new IMRecipient(name, numberToEdit, false, true, null);
	}

	/**
	 * Create a new IMRecipient for sending an outgoing SMS, with the number formatted
	 * in the way provided. The number type for this SMS will also be specified.
	 */
	public static IMRecipient fromSmsWithType(String name, String address,
                                              CommPortalPhoneNumberUtil formatter, String numberType) {
		String numberToEdit = formatter.formatNumberToEdit(address);
		return new IMRecipient(name, numberToEdit, false, true, numberType);
	}

	/**
	 * Create a new IMRecipient for sending an outgoing IM to a given JID.
	 */
	public static IMRecipient fromJid(String name, String jid) {
		return new IMRecipient(name, jid, false, false, null);
	}

	/**
	 * Create a new IMRecipient for sending an outgoing IM to a list of people, wrapped
	 * in a group contact, specified by their contact ID.
	 */
	public static IMRecipient fromGroupContact(String name, long id) {
		return new IMRecipient(name, Long.toString(id), true, false, null);
	}

	/**
	 * Create a new IMRecipient from a parcel. This is used by the CREATOR object when
	 * the Parcelable system wants to reconstruct us.
	 */
	private static IMRecipient fromParcel(Parcel in) {
		// Reads must follow writeToParcel's order: name, identifier, SMS flag, group flag.
		String name =  in.readString();
		String id = in.readString();
		boolean isSms = in.readByte() == 1 ? true : false;
		boolean isGroup = in.readByte() == 1 ? true : false;

		// The number type is not parcelled, so it is always null after a round trip; note the
		// constructor takes the group flag before the SMS flag.
		return new IMRecipient(name, id, isGroup, isSms, null);
	}

	public static final Parcelable.Creator<IMRecipient> CREATOR = new Parcelable.Creator<IMRecipient>() {
		@Override
		public IMRecipient createFromParcel(Parcel in) {
			return fromParcel(in);
		}

		@Override
		public IMRecipient[] newArray(int size) {
			return new IMRecipient[size];
		}
	};

	@Override
	public int describeContents() { return 0; }


	/**
	 * JSON deserialization
	 */
	private static final String JSON_PARAM_NAME = "name";
	/**
	 * These keys are stored data; renaming one stops JSON written earlier from being read back.
	 */
	private static final String JSON_PARAM_IDENTIFIER = "im";
	private static final String JSON_PARAM_IS_SMS = "sms";
	private static final String JSON_PARAM_IS_GROUP = "group";

	/**
	 * A missing identifier throws JSONException; name and group are optional. isSms only applies
	 * when the object has no sms key, and the number type is never restored.
	 */
	public static IMRecipient fromJson(JSONObject json, boolean isSms) throws JSONException {
		return new IMRecipient(json.optString(JSON_PARAM_NAME),
				json.getString(JSON_PARAM_IDENTIFIER),
				json.optBoolean(JSON_PARAM_IS_GROUP),
				json.optBoolean(JSON_PARAM_IS_SMS, isSms),
				null);
	}

	/**
	 * Create a new IMRecipient for sending an outgoing SMS. In contrast to
	 * {@code fromSms()}, this uses the E164 format.
	 */
	public static IMRecipient forDialout(String name, String address,
									  CommPortalPhoneNumberUtil formatter) {
		String e164Number = formatter.formatNumberAsE164(address);
		return new IMRecipient(name, e164Number, false, true, null);
	}

	/**
	 * Query whether this recipient represents a group contact. If so, they
	 * should be sent to all of their contacts.
	 */
	public boolean isGroupContact() { return mIsGroupContact; }

	/**
	 * Query whether this recipient uses SMS (as opposed to IM) for outgoing
	 * messages.
	 */
	public boolean isSms() { return mIsSms; }

	/**
	 * Retrieve a String representation of this recipient for display.
	 * If the name is not set, the MSISDN/JID is shown instead.
	 */
	public String getNameForDisplay(CommPortalPhoneNumberUtil formatter) {
		// Group contacts always return their name, even a null one; other recipients fall back to
		// the formatted address.
		if (!Strings.isEmpty(mName) || mIsGroupContact) {
			return mName;
		}
		else {
			return getAddressForDisplay(formatter);
		}
	}

	public String getAddressForDisplay(CommPortalPhoneNumberUtil formatter) {
		if (isSms()) {
			return formatter.formatNumberToDisplay(mIdentifier);
		}
		else {
			return mIdentifier;
		}
	}

	public String getAddressWithLabelForDisplay(Context context, CommPortalPhoneNumberUtil formatter) {
		if (isSms()) {
			if (mNumberType != null) {
				// For example, a type of "Mobile" gives "Mobile: " followed by the formatted
				// number.
				return mNumberType + ": " + formatter.formatNumberToDisplay(mIdentifier);
			} else {
				return formatter.formatNumberToDisplay(mIdentifier);
			}
		} else {
			return context.getString(R.string.integrated_chat_im_prefix, mIdentifier);
		}
	}

	/**
	 * Retrieve a String "identifier" used to reach this recipient, without formatting.
	 * For a normal contact, this will be an MSISDN, IM address, or group contact ID.
	 */
	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * Retrieve an IM address to use as the JID for this recipient.
	 * This method only works for an IMRecipient representing a normal, non-group
	 * IM contact, and will return null otherwise.
	 */
	public String getAddress() {
		// Null for group and SMS recipients, so only plain IM recipients yield an address.
		if (mIsGroupContact || mIsSms) {
			return null;
		}
		else {
			return mIdentifier;
		}
	}

	/**
	 * Retrieve the number to send SMS to. This method only works for an
	 * IMRecipient representing an SMS contact, and will return null otherwise.
	 */
	public String getNumber() {
		if (mIsSms) {
			return mIdentifier;
		}
		else {
			return null;
		}
	}

	/**
	 * Make a new IMRecipient with an updated name. If the name is unchanged,
	 * or both the new and current names are empty, this recipient is returned
	 * as it is.
	 */
	public IMRecipient updateWithName(String name) {
		// An empty new name counts as unchanged when the current name is null, because the
		// constructor stores empty names as null.
		boolean nameUnchanged =
				(Strings.isEmpty(name) && mName == null)
				|| (name != null && name.equals(mName));
		if (nameUnchanged) {
			return this;
		}
		else {
			// The copy keeps the group flag and drops the number type.
			return new IMRecipient(name, mIdentifier, mIsGroupContact, mIsSms, null);
		}
	}

	/**
	 * Strictly identical equality comparison with another recipient.
	 */
	public boolean isIdenticalTo(IMRecipient other) {
		// Unlike equals, which compares only the identifier, this also requires a matching name
		// and both flags; the number type is ignored. other must be non-null.
		if (this == other) {
			return true;
		} else if (! mIdentifier.equals(other.mIdentifier)) {
			return false;
		} else if (! (mName == null && other.mName == null ||
					  (mName != null && mName.equals(other.mName)))) {
			return false;
		} else {
			return (mIsSms == other.mIsSms && mIsGroupContact == other.mIsGroupContact);
		}
	}

	/*
	 * Determine whether this recipient is a 7 digit SMS number in the US region
	 */
	public boolean isLocalSmsNumber(Context context) {
		// Only SMS recipients whose identifier is exactly 7 characters, such as 5551234, count,
		// and only when the region is US, which is also the default.
		String regionCode = Constants.getString(context, "com.cysadex.cp.Gamma.RegionCode", "US");
		return mIsSms && "US".equals(regionCode) && mIdentifier.length() == 7;
	}

	/**
	 * Generate a new IMRecipient with an 10 digit national number
	 */
	public IMRecipient getNationalSmsRecipient(Context context) {
		sLog.i("Promote 7 digit number to 10 digit number and retry search");
		// The first three characters of the username become the area code: username 2125550100 and
		// number 5551234 give 2125551234. A username shorter than three characters throws.
		String CPName = SipStore.getInstance(context).getCPUsername();
		String areaCode = CPName.substring(0, 3);
		String nationalSmsNumber = areaCode + mIdentifier;
		// Keeps the name and SMS flag; the result is never a group contact and has no number type.
		return new IMRecipient(mName, nationalSmsNumber, false, mIsSms, null);
	}


	/**
	 * Whether this recipient is a known contact. SMS recipients are looked up
	 * by number; other recipients are always treated as contacts.
	 */
	public boolean isContact(Context context) {
		if(mIsSms) {
			try {
				// Both a null ID and ContactNotFoundException mean the number is not a contact.
				Long contactId = KoinJavaComponent.get(ContactNumberUtils.class).contactIdFromNumber(mIdentifier);
				if (contactId != null) {
					return true;
				}
			}
			catch(ContactNotFoundException e) {
				sLog.i("contact does not exist");
			}

			return false;
		}

		return true;
	}

	
	/**
	 * Returns the unique contact ID for this contact, if it exists.
	 * For group contacts, we actually pass the contact ID as part of the JID. So
	 * in this case we just do a string to long conversion.
	 * @return The contact ID, or 0 if none was found.
	 */
	public long getContactId(Context context) {
		if (mIsGroupContact) {
			// The identifier of a group contact is the decimal contact ID written by
			// fromGroupContact.
			return Long.parseLong(mIdentifier);
		}
		else if (mIsSms) {
			try {
                ContactNumberUtils contactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);
				Long contactId = contactNumberUtils.contactIdFromNumber(mIdentifier);
				if (contactId != null) {
					return contactId;
				}
			}
			catch(ContactNotFoundException e) {
				sLog.i("contact does not exist");
			}
		}
		else {
            ChatAddressUtils chatAddressUtils = KoinJavaComponent.get(ChatAddressUtils.class);
			List<ContactName> names = chatAddressUtils.namesFromChatAddress(mIdentifier);
			// No match or several matches both count as no contact and give 0.
			if (names.size() == 1) {
				return names.get(0).getContactId();
			}
		}

		return 0;
	}
	
	public String getJid(IMSystem mIMS) {
		if (mIsGroupContact) {
			// Group contacts have no JID
			return null;
		} else if (isSms()) {
			return mIMS.smsNumberToJid(mIdentifier);				
		} else {
			return mIMS.imAddressToJid(mIdentifier);				
		}
	}	
	
	/**
	 * Returns a JSON object which represents this recipient
	 * @throws JSONException
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// Writes the keys fromJson reads; a null name removes its key, which fromJson then reads
		// as empty. The number type is not saved.
		json.put(JSON_PARAM_NAME, mName).put(JSON_PARAM_IDENTIFIER, mIdentifier).
			put(JSON_PARAM_IS_SMS, mIsSms).put(JSON_PARAM_IS_GROUP, mIsGroupContact);
		return json;
	}

	/**
	 * Debug method which returns "[hashed name] (identifier)", to allow
	 * people authorized to view debug logs to see which numbers received
	 * messages.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<IMRecipient:");
		if (Strings.isEmpty(mName)) {
			sb.append(mIdentifier);
		} else {
			// The name is hashed before it reaches the log; the identifier is written as is.
			sb.append(LogHasher.logHasher(mName));
			sb.append(" (");
			sb.append(mIdentifier);
			sb.append(")");
		}
		sb.append(" SMS:").append(mIsSms);
		sb.append('>');
		return sb.toString();
	}

	/**
	 *  Implement equals() and hashCode() for the recipient's identifier.
	 *  This allows the recipient to be used in e.g. HashMaps.
	 */
	@Override
	public int hashCode() {
		// Must stay consistent with equals: both use only the identifier, so recipients differing
		// only in name or type are equal map keys.
		return mIdentifier.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		try {
			// A null argument throws NullPointerException and another type throws
			// ClassCastException; both give false.
			return this.mIdentifier.equals(((IMRecipient) o).mIdentifier);
		}
		catch (NullPointerException e) {
			return false;
		}
		catch (ClassCastException e) {
			return false;
		}
	}

	/**
	 * Write this IMRecipient's contents into a Parcel. This is used by the
	 * Parcelable system when this IMRecipient is Parcelled.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match fromParcel.
		out.writeString(mName);
		out.writeString(mIdentifier);
		out.writeByte((byte)(mIsSms ? 1 : 0));
		out.writeByte((byte)(mIsGroupContact ? 1 : 0));
	}


}
