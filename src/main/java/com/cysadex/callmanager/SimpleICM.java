/*
 * Converts a call-handling configuration held as JSON into an editable model and back again. The
 * constructor that takes JSON checks which profile MasterNarrative currently selects. For one of
 * the three managed profile ids it fills the public action fields, the phone list, the forward
 * number and the ring timeout. For any other id it keeps the whole JSON, builds a list of
 * NotSimpleICMProfile choices and registers itself with ICMHolder. fetchConfig reverses the
 * process: for the managed form it validates the fields and rebuilds a full config from string
 * templates, using determineActionRuleSet, addIf and addToHiddenProfile; for the other form it
 * edits the kept JSON so the chosen profile becomes active. Every read goes through
 * stepThroughStructure, which follows dot-separated paths whose leaf values sit under "_" keys.
 */
package com.cysadex.callmanager;

import android.content.Context;
import android.text.TextUtils;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.SIContactGroups;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
  The CPG database stores individual attributes for every aspect of
  Simple ICM.  This class abstracts away the data from the weirdness of
  the database.

  SimpleICMs are generated from the CPG database with JSON config
  files.  To update the UI with new values we take those JSON files,
  modify them to match the UI and encode that back to JSON.
*/
public class SimpleICM
{

    /**
     * How an action handles a call. NORMAL means "use the normal action's settings":
     * determineActionRuleSet copies mNormal for it, and addIf emits an extra voicemail entry under
     * a "-normal" name.
     */
    public static enum SimpleICMActionType
    {
        RING, VOICEMAIL, FORWARD, REJECT, NORMAL
    };

    /**
     * Which managed profile is active. DEFAULT, DND and FORWARD map to PROFILE_SIMPLE_ICM,
     * PROFILE_DND and PROFILE_FORWARDING, both when the constructor reads them and when
     * fetchConfig writes the master narrative.
     */
    public static enum SimpleICMProfile
    {
        DEFAULT, DND, FORWARD
    }

    /**
     * Prefix for destination group ids, which are built as "DestinationGroup@<name>" by
     * innerAddRingers and looked up the same way by setRingersForAction.
     */
    private static final String DESTINATION_GROUP = "DestinationGroup";

    /**
     * Phone i's personal destination id is this prefix plus the index, e.g.
     * "PersonalDestinationRing0" for the first phone; the constructor reads them in order until
     * one is missing.
     */
    private static final String PERSONAL_DESTINATION_PHONES = "PersonalDestinationRing";
    /**
     * Id of the global forward destination; per-action forward destinations append "@<name>", e.g.
     * "PersonalDestinationForward@vip".
     */
    private static final String PERSONAL_DESTINATION_FORWARD = "PersonalDestinationForward";

    /**
     * isSimpleICM accepts only these first three ids as the active profile; any other id sends the
     * constructor down the non-managed branch.
     */
    private static final String PROFILE_SIMPLE_ICM = "ProfileECMAvailable";
    private static final String PROFILE_FORWARDING = "ProfileECMForwardAllCalls";
    private static final String PROFILE_DND = "ProfileECMDoNotDisturb";
    private static final String PROFILE_HIDDEN = "ProfileECMHidden";
    /**
     * When this profile is found, the constructor reads its ifs and sets mBasic instead of taking
     * an Otherwise rule set from it.
     */
    private static final String PROFILE_ADVANCED_CALLERS = "ProfileECMAdvanced";

    /**
     * determineTypeFromRuleSetId matches RING and FORWARD ids by prefix, because generated ids
     * append "@<name>", and matches VOICEMAIL and REJECT exactly, because those rule sets are
     * shared.
     */
    private static final String RULESET_RING = "RuleSetRingPhones";
    private static final String RULESET_FORWARD = "RuleSetForward";
    private static final String RULESET_VOICEMAIL = "RuleSetVoicemail";
    private static final String RULESET_REJECT = "RuleSetRejectCall";
    private static final String RULESET_HIDDEN = "RuleSetHidden";

    /**
     * Rule ids. The ring, screen and hidden rules are written with an "@<name>" suffix per action.
     */
    private static final String RULE_FORWARD = "ForwardingRuleForward";
    private static final String RULE_RING_FORWARD = "ForwardingRuleRing";
    private static final String RULE_SCREEN_CHALLENGE = "ChallengeRuleScreen";
    private static final String RULE_FORWARD_HIDDEN = "ForwardingRuleHidden";

    /**
     * Compared only against the first entry of a contact group's ServiceTags array, to decide
     * whether the group is the VIP or the unwanted group.
     */
    private static final String CONTACT_GROUP_UNWANTED_TAG = "@EcmUnwantedCallers=true";
    private static final String CONTACT_GROUP_VIP_TAG = "@EcmVipCallers=true";

    /**
     * Starting capacity of the temporary phone array in the constructor. More phones are still
     * accepted, because the array doubles when it is full.
     */
    private static final int MAX_NUMBERS = 5;
    private static final Logger sLog = new Logger(SimpleICM.class);

    /**
     * Used only to load localized strings for profile names.
     */
    private final Context mContext;
    // if the ICM wasn't a SimpleICM, this is it for later editing
    private JSONObject mJson;
    // if the configuration wasn't what we expected, don't attempt to edit it.
    public boolean mBasic = false;
    // if this is really a SimpleICM
    private boolean mECM;

    /**
     * A phone to ring, as a display name and a number. Its index in mNumbers decides its
     * destination id and its slot in each action's mRingers.
     */
    public static class SimpleICMPhoneNumber
    {
        public String mName;
        public final String mNumber;

        public SimpleICMPhoneNumber(String name, String number)
        {
            mName = name;
            mNumber = number;
        }

        /**
         * Two entries are equal when both name and number match. TextUtils.equals treats two nulls
         * as equal, and a ClassCastException on a foreign type gives false.
         */
        @Override
        public boolean equals(final Object obj)
        {
            try
            {
                if (obj == null)
                {
                    return false;
                }

                if (this == obj)
                {
                    return true;
                }

                final SimpleICMPhoneNumber rhs = (SimpleICMPhoneNumber)obj;
                if (rhs == null)
                {
                    return false;
                }
                return ((TextUtils.equals(mName, rhs.mName)) && (TextUtils.equals(mNumber, rhs.mNumber)));
            }
            catch (ClassCastException e)
            {
                return false;
            }
        }
    };

    /**
     * A selectable profile of a non-managed config. The class is inner rather than static so it
     * can reach mContext for localized names.
     */
    public class NotSimpleICMProfile
    {
        private final String mName;
        private final String mId;
        private final boolean mVm;
        public static final String PROFILE_ID_TIMEBASED = "DummyProfileTimebased";

        /**
         * Three well-known ids get localized names, and any other profile keeps its own
         * PresentationName. Only "ProfileForward" read from JSON is marked as voicemail
         * forwarding, which equals uses to tell it apart from the synthetic forward entry.
         */
        public NotSimpleICMProfile(JSONObject profileObject)
        {
            mId = SimpleICM.getString(profileObject, "Id._");
            sLog.d("Profile ID: ", mId);
            if ("ProfileForward".equals(mId))
            {
                mName = mContext.getString(R.string.icm_send_to_voicemail);
                mVm = true;
            }
            else if ("ProfileNormal".equals(mId))
            {
                mName = mContext.getString(R.string.call_manager_normal);
                mVm = false;
            }
            else if ("ProfileRingYourPhone".equals(mId))
            {
                mName = mContext.getString(R.string.call_manager_ring_subscriber);
                mVm = false;
            }
            else
            {
                mName = getString(profileObject, "PresentationName._");
                mVm = false;
            }
        }

        /**
         * Used for the synthetic forward and time-based entries the constructor adds. They are
         * never voicemail, so a synthetic "ProfileForward" differs from the JSON one only by mVm.
         */
        public NotSimpleICMProfile(String id, String name)
        {
            mId = id;
            mName = name;
            mVm = false;
        }

        public String getName()
        {
            return mName;
        }

        public String getId()
        {
            return mId;
        }

        /*
         * The index of this profile in the list of profiles in the original
         *  ICM. SimpleICM's have their own rules for this.
         */
        public int getChoiceIndex()
        {
            // The value is the position in MasterNarrative.Action.Ifs that fetchConfigICM marks
            // true. For example, "ProfileNormal" or any named profile gives 2, whose if is then
            // pointed at that profile's id, and the time-based entry gives 3.
            if ("ProfileRingYourPhone".equals(mId))
            {
                return 0;
            }
            else if ("ProfileForward".equals(mId))
            {
                return 1;
            }
            else if (mId.equals(PROFILE_ID_TIMEBASED))
            {
                return 3;
            }
            return 2;
        }

        /**
         * True for both forward entries, the voicemail one from JSON and the synthetic number one,
         * since they share the id.
         */
        public boolean isForwarding()
        {
            return "ProfileForward".equals(mId);
        }

        /*
         * If forwarding, whether to forward to VM.
         */
        public boolean isVm()
        {
            return mVm;
        }

        @Override
        public String toString()
        {
            return "{" + "Id=" + mId +
                    ",mName=" + mName +
                    ",mVm=" + mVm +
                    "}";
        }

        /*
         * Whether the given profile is the same as this one.
         */
        public boolean equals(NotSimpleICMProfile p)
        {
            // This overload is picked only when the argument's static type is NotSimpleICMProfile.
            // It needs mId to be non-null and p to be non-null.
            return ((mId.equals(p.getId())) && (mVm == p.isVm()));
        }
    }

    /**
     * Both fields are set only in the non-managed branch. They are written under the object's lock
     * to match the synchronized getters and setter.
     */
    private NotSimpleICMProfile mActiveProfile;
    private NotSimpleICMProfile[] mProfiles;

    /**
     * Starts as a managed model with a ringing normal action. The three-argument constructor then
     * overwrites this state.
     */
    public SimpleICM(Context context)
    {
        mContext = context;
        mECM = true;
        mNormal = new SimpleICMAction();
        mNormal.mType = SimpleICMActionType.RING;
        mNormal.mInternalName = "normal";
    }

    /**
     * Any action still missing after parsing is filled with a default at the end, so mNormal,
     * mVIP, mUnwanted and mWithheld are non-null once construction finishes.
     */
    public SimpleICM(Context context, JSONObject json, SIContactGroups cgs)
    {
        this(context);
        if (isSimpleICM(json))
        {
            mECM = true;
            JSONObject personalDestination;
            // first the profiles

            String activeProfile = getActiveProfile(json);
            sLog.d("Active SimpleICM profile is ", activeProfile);
            // The active id was checked by isSimpleICM, so anything other than DND or forwarding
            // here must be the available profile, which becomes DEFAULT.
            if (PROFILE_DND.equals(activeProfile))
            {
                mProfile = SimpleICMProfile.DND;
            }
            else if (PROFILE_FORWARDING.equals(activeProfile))
            {
                mProfile = SimpleICMProfile.FORWARD;
            }
            else
            {
                mProfile = SimpleICMProfile.DEFAULT;
            }

            // forwarding can be set on for ecm forwarding
            // and for other profiles.
            personalDestination = findPersonalDestinationForId(json, PERSONAL_DESTINATION_FORWARD);
            // The global forward destination is optional. mForward stays null when it or its
            // number is absent, which validate later rejects only if forwarding is requested.
            if (personalDestination != null)
            {
                String number = getString(personalDestination, "Number.Number._");
                if (number != null)
                {
                    sLog.d("Forwarding number is ", number);
                    mForward = number;
                    // the presentation name holds the forward-on-busy and
                    // forward-on-no-answer flags as its first two characters
                    String reason = getString(personalDestination, "PresentationName._");
                    // fetchConfig writes this name as two flag characters plus "OK", e.g. "10OK"
                    // for busy on and no-answer off, which reads back here as mForwardOnBusy true
                    // and mForwardOnNoAnswer false.
                    mForwardOnBusy = (reason.charAt(0) == '1');
                    mForwardOnNoAnswer = (reason.charAt(1) == '1');
                }
            }

            // phones
            int i;
            // Phones are read by consecutive index and stop at the first missing id. If Ring0,
            // Ring1 and Ring3 exist, only two phones are loaded and Ring3 is ignored.
            SimpleICMPhoneNumber[] tmpNumbers = new SimpleICMPhoneNumber[MAX_NUMBERS];
            i = 0;
            do
            {
                personalDestination = findPersonalDestinationForId(json, PERSONAL_DESTINATION_PHONES + i);
                if (personalDestination != null)
                {
                    String number = getString(personalDestination, "Number.Number._");
                    String name = getString(personalDestination, "PresentationName._");
                    if (i == tmpNumbers.length)
                    {
                        // Doubles the capacity when full: on the sixth phone, i is 5 and the array
                        // grows from 5 to 10 slots.
                        tmpNumbers = Arrays.copyOf(tmpNumbers, i * 2);
                    }
                    tmpNumbers[i] = new SimpleICMPhoneNumber(name, number);
                    i++;
                    sLog.d("Phone: ", name, " ", number);
                }
            }
            while (personalDestination != null);
            // mNumbers stays null when no phone destination exists. validateAction then treats the
            // phone count as 0.
            if (i > 0)
            {
                mNumbers = new SimpleICMPhoneNumber[i];
                System.arraycopy(tmpNumbers, 0, mNumbers, 0, i);
            }

            // Both profiles are scanned in this order, so a condition found in the advanced
            // profile replaces the same condition's action read from the available profile.
            String[] profileNames = new String[]{
                    PROFILE_SIMPLE_ICM,
                    PROFILE_ADVANCED_CALLERS
            };
            for (String profileName : profileNames)
            {
                JSONObject profile = findById(json, "Profiles", profileName, null);
                if (profile != null)
                {
                    sLog.d("Processing profile ", profileName);
                    JSONArray ifs = getArray(profile, "Action.Ifs");
                    int ifsLength = ifs.length();
                    for (int j = 0; j < ifsLength; j++)
                    {
                        // Each if's condition class decides which field receives the new action.
                        // The action's rule set id decides its type.
                        JSONObject _if = ifs.optJSONObject(j);
                        String conditionClass =
                                getString(_if, "Condition._CLASS");
                        String actionRuleSet =
                                getString(_if, "Action.RuleSetId._");
                        SimpleICMActionType type = determineTypeFromRuleSetId(actionRuleSet);
                        SimpleICMAction action = new SimpleICMAction();
                        SimpleICMAction replaced = null;
                        // On a repeated condition, `replaced` keeps the earlier action; it is
                        // non-null only from the second match onward.
                        if ("ICM_IsAnonymousCall".equals(conditionClass))
                        {
                            replaced = mWithheld;
                            mWithheld = action;
                            action.mInternalName = "withheld";
                        }
                        else if ("ICM_InContactGroup".equals(conditionClass))
                        {
                            String contactGroupId = getString(_if, "Condition.ContactGroupId._");
                            // The group is classified only by its first service tag. A group that
                            // is neither VIP nor unwanted leaves the action unattached: its
                            // details are still read, but no field keeps it.
                            JSONObject contactGroup = cgs.findGroupFromId(contactGroupId);
                            if (contactGroup != null)
                            {
                                if (isVIPGroup(contactGroup))
                                {
                                    replaced = mVIP;
                                    mVIP = action;
                                    action.mInternalName = "vip";
                                }
                                else if (isUnwantedCallersGroup(contactGroup))
                                {
                                    replaced = mUnwanted;
                                    mUnwanted = action;
                                    action.mInternalName = "unwanted";
                                }
                            }
                        }
                        else
                        {
                            replaced = null;
                            mNormal = action;
                            action.mInternalName = "normal";
                        }

                        // a second action for the same condition is the "normal" variant
                        if (replaced != null)
                        {
                            type = SimpleICMActionType.NORMAL;
                        }
                        // With type NORMAL, setActionDetails reads keys with a "-normal" suffix,
                        // e.g. "DestinationGroup@vip-normal", matching the names addIf writes for
                        // the second entry.
                        setActionDetails(json, type, action);
                    }

                    // The advanced profile only marks mBasic. The available profile's Otherwise
                    // rule set sets the type of mNormal, so this step reads ruleset ids such as
                    // "RuleSetRingPhones@normal".
                    if (PROFILE_ADVANCED_CALLERS.equals(profileName))
                    {
                        mBasic = true;
                    }
                    else
                    {
                        // look for other conditions
                        String actionRuleSet = getString(profile, "Action.Otherwise.RuleSetId._");
                        SimpleICMActionType type = determineTypeFromRuleSetId(actionRuleSet);
                        setActionDetails(json, type, mNormal);
                    }
                }
            }

            // getInt returns null when MasterNarrative is missing. It returns 0 when
            // MasterNarrative exists but has no DefaultRingTimeout, because optInt falls back to 0
            // on an absent key.
            mRingTimeout = getInt(json, "MasterNarrative.DefaultRingTimeout._");
        }
        else
        {
            // not simple icm
            mECM = false;
            // Save the ICM info of the original ICM for editing later.
            mJson = json;
            // Only logs the top-level keys. Nothing here changes state.
            for (Iterator<?> it = json.keys(); it.hasNext();)
            {
                String key = (String)it.next();
                sLog.d(" key ", key);
            }
            String activeProfile = getActiveProfile(json);
            // With no if marked true, the time-based entry is treated as active.
            if (activeProfile == null)
            {
                activeProfile = NotSimpleICMProfile.PROFILE_ID_TIMEBASED;
            }

            try {
                sLog.d(mJson.getJSONObject("MasterNarrative").toString(2));
            } catch (JSONException e1) {
                sLog.exception("oops", e1);
            }

            // we have to create a dummy profile for Forwarding
            String forwardId = null;
            // Any parse failure leaves forwardId null, so no synthetic forward entry is added.
            try
            {
                JSONObject personalDestination = findPersonalDestinationForId(json, PERSONAL_DESTINATION_FORWARD);
                if (personalDestination != null)
                {
                    forwardId = personalDestination.getJSONObject("Number").getJSONObject("Number").getString("_");
                    sLog.d("forward to ", forwardId);
                }
            }
            catch (Exception e)
            {
                sLog.exception("Couldn't parse personaldestinations", e);
            }

            // and another for the default time behaviour
            JSONArray profiles = getArray(json, "Profiles");
            int profile_size = profiles.length();
            int size = profile_size + 1;
            if (forwardId != null)
            {
                size++;
            }
            NotSimpleICMProfile[] icmProfiles = new NotSimpleICMProfile[size];

            // offset starts at the time-based entry, and only a profile whose id matches the
            // active one moves it. If several match, the last match wins.
            int offset = size - 1;
            if (forwardId != null)
            {
                int forwardOffset = offset - 1;
                icmProfiles[forwardOffset] = new NotSimpleICMProfile("ProfileForward", mContext.getString(R.string.icm_forward_to, forwardId));
            }

            icmProfiles[offset] = new NotSimpleICMProfile(NotSimpleICMProfile.PROFILE_ID_TIMEBASED, mContext.getString(R.string.icm_time_based));

            for (int i = 0; i < profile_size; i++)
            {
                try
                {
                    NotSimpleICMProfile p = new NotSimpleICMProfile(profiles.getJSONObject(i));
                    icmProfiles[i] = p;

                    sLog.d(p);

                    if (activeProfile.equals(p.getId()))
                    {
                        sLog.d("Active profile is ", i, " ", activeProfile);
                        try
                        {
                            sLog.d("Active choice is ", json.getJSONObject("MasterNarrative").getJSONArray("ActiveChoice").getJSONObject(0).getInt("_"));
                        }
                        catch (JSONException e1)
                        {
                            sLog.exception("Failed to parse ICM Profile", e1);
                        }
                        // It appears the real ICM wants us to find the profile
                        // by searching.
                        offset = i;
                    }
                }
                catch (JSONException e)
                {
                    sLog.exception("Failed to parse ICM Profile", e);
                }
            }

            // When the active JSON profile is a forward whose rule does not go to voicemail, the
            // selection moves to the synthetic number-forward entry at size - 2.
            if (icmProfiles[offset].isForwarding())
            {
                try
                {
                    JSONObject r = findById(json, "Rules", RULE_FORWARD, null);
                    if (r != null)
                    {
                        sLog.d("Forwarding rule:");
                        sLog.d(r.toString(2));

                        JSONObject action = r.getJSONObject("Action");
                        String cls = action.getString("_CLASS");
                        if ("ICM_Voicemail".equals(cls))
                        {
                            sLog.d("Forwarding to voicemail");
                        }
                        else
                        {
                            sLog.d("Forward is not to voicemail");
                            offset = size - 2;
                        }
                    }
                }
                catch (JSONException e)
                {
                    sLog.exception("Failed parsing rules", e);
                }
            }

            // Published together under the lock so a getter never sees a new active profile
            // alongside an old list.
            synchronized (this)
            {
                mActiveProfile = icmProfiles[offset];
                mProfiles = icmProfiles;
            }

            // Hold onto the config until the corresponding fetchConfig so we
            // can edit it.
            ICMHolder.getInstance().hold(this);
        }

        // These defaults run for both branches: normal rings, withheld falls back to normal, VIP
        // rings and unwanted rejects. fetchConfig and validate can then rely on non-null fields.
        if (mNormal == null)
        {
            sLog.d("No normal action");
            mNormal = new SimpleICMAction();
            mNormal.mType = SimpleICMActionType.RING;
            mNormal.mInternalName = "normal";
        }

        if (mWithheld == null)
        {
            sLog.d("No with-held action");
            mWithheld = new SimpleICMAction();
            mWithheld.mType = SimpleICMActionType.NORMAL;
            mWithheld.mInternalName = "withheld";
        }

        if (mVIP == null)
        {
            sLog.d("No VIP action");
            mVIP = new SimpleICMAction();
            mVIP.mType = SimpleICMActionType.RING;
            mVIP.mInternalName = "vip";
        }

        if (mUnwanted == null)
        {
            sLog.d("No unwanted action");
            mUnwanted = new SimpleICMAction();
            mUnwanted.mType = SimpleICMActionType.REJECT;
            mUnwanted.mInternalName = "unwanted";
        }
    }

    /*
     * A SimpleICMAction represents the action to do if a call is
     * VIP, unwanted or unknown.
     */
    public static class SimpleICMAction
    {
        public SimpleICMActionType mType;
        // the destination to forward to.
        public String mDestination;
        // the phones to ring.
        public boolean[] mRingers;
        // whether to screen first.  Default is false
        public boolean mScreenFirst;
        // for reporting errors
        private transient String mInternalName;

        @Override
        public String toString()
        {
            // Produces text such as "vip Type RING screened rings yny", where each y or n is one
            // ringer flag in phone order.
            StringBuilder b = new StringBuilder();
            if (mInternalName != null)
            {
                b.append(mInternalName).append(" ");
            }
            b.append("Type ").append(mType);
            if (mScreenFirst)
            {
                b.append(" screened");
            }
            if (mDestination != null)
            {
                b.append(" Forward to ").append(mDestination);
            }
            if (mRingers != null)
            {
                b.append(" rings ");
                for (boolean b2 : mRingers)
                {
                    b.append(b2 ? "y" : "n");
                }
            }
            return b.toString();
        }
    }

    /*
     * The ring timeout in milliseconds or null for the default.
     */
    public Integer mRingTimeout;

    /*
     * The current Simple ICM profile.
     */
    public SimpleICMProfile mProfile;

    /*
     * The action to take for normal calls.
     */
    public SimpleICMAction mNormal;

    /*
     * The action to take on VIP calls.
     */
    public SimpleICMAction mVIP;

    /*
     * The action to take on unwanted calls.
     */
    public SimpleICMAction mUnwanted;

    /*
     * The action to take on anonymous calls
     */
    public SimpleICMAction mWithheld;

    /*
     * The phones to ring.
     */
    public SimpleICMPhoneNumber[] mNumbers;

    /*
     * The number to forward to for simple forwarding.
     */
    public String mForward;

    /*
     * Forward on busy.
     */
    public boolean mForwardOnBusy;
    /*
     * Forward on no answer.
     */
    public boolean mForwardOnNoAnswer;

    /**
     * Returns the ProfileId object of the first master-narrative if whose Condition.Value._ is
     * true. A missing value counts as false, so no true entry gives null.
     */
    private JSONObject getActiveProfileObject(JSONObject json)
    {
        JSONArray ifs = getArray(json, "MasterNarrative.Action.Ifs");
        int length = ifs.length();
        for (int i = 0; i < length; i++)
        {
            JSONObject _if = ifs.optJSONObject(i);
            boolean value = getBool(_if, "Condition.Value._");
            if (value)
            {
                sLog.d("Active index is ", i);
                return stepThroughStructure(_if, "Action.ProfileId._");
            }
        }
        return null;
    }

    /**
     * Reduces the chosen ProfileId object to its "_" string, e.g. "ProfileECMAvailable", or null
     * when no entry is marked true.
     */
    private String getActiveProfile(JSONObject json)
    {
        JSONObject profile = getActiveProfileObject(json);
        if (profile != null)
        {
            return getString(profile, "_");
        }
        return null;
    }

    /**
     * Reads the id stored directly in MasterNarrative.ActiveProfile rather than deriving it from
     * the if marked true.
     */
    private String getICMActiveProfile(JSONObject json)
    {
        return getString(json, "MasterNarrative.ActiveProfile._");
    }

    /**
     * Ringer i is set when the action's destination group lists phone i's destination among its
     * pattern args. For example, args naming Ring0 and Ring2 with three phones give
     * [true,false,true]. mNumbers must already be loaded when the group exists.
     */
    private void setRingersForAction(JSONObject json, SimpleICMAction action, String name)
    {
        JSONObject group = findById(json, "DestinationGroups", DESTINATION_GROUP + "@" + name, null);
        if (group != null)
        {
            action.mRingers = new boolean[mNumbers.length];
            for (int i = 0; i < action.mRingers.length; i++)
            {
                JSONObject personalDestination = findById(group, "Pattern.Pattern.Args", PERSONAL_DESTINATION_PHONES + i, "PersonalDestination");
                action.mRingers[i] = (personalDestination != null);
            }
        }
    }

    /**
     * Linear search for the first element of an array whose member._ equals name; member defaults
     * to "Id". Returns null when the array or a match is missing, and name must be non-null.
     */
    private JSONObject findById(JSONObject json, String parameter, String name, String member)
    {
        if (member == null)
        {
            member = "Id";
        }
        JSONArray options = getArray(json, parameter);
        if (options != null)
        {
            int length = options.length();
            for (int i = 0; i < length; i++)
            {
                JSONObject j = options.optJSONObject(i);
                String personalDestinationId;
                personalDestinationId = getString(j, member + "._");
                if (name.equals(personalDestinationId))
                {
                    return j;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for ids it does not recognize, such as "RuleSetNormal" or a hidden rule set.
     * The RING prefix is tested before FORWARD.
     */
    private SimpleICMActionType determineTypeFromRuleSetId(String ruleSetId)
    {
        SimpleICMActionType result;
        if (RULESET_VOICEMAIL.equals(ruleSetId))
        {
            result = SimpleICMActionType.VOICEMAIL;
        }
        else if (RULESET_REJECT.equals(ruleSetId))
        {
            result = SimpleICMActionType.REJECT;
        }
        else if (ruleSetId != null && ruleSetId.startsWith(RULESET_RING))
        {
            result = SimpleICMActionType.RING;
        }
        else if (ruleSetId != null && ruleSetId.startsWith(RULESET_FORWARD))
        {
            result = SimpleICMActionType.FORWARD;
        }
        else
        {
            result = null;
        }
        return result;
    }

    /**
     * Reads back the per-action objects fetchConfig generates, using the same key suffix. For
     * "vip" it looks for "PersonalDestinationForward@vip", "DestinationGroup@vip" and
     * "ChallengeRuleScreen@vip".
     */
    private void setActionDetails(JSONObject json, SimpleICMActionType type, SimpleICMAction action)
    {
        action.mType = type;
        // if we're adding a second action, don't overwrite the original
        JSONObject personalDestination;
        String keyPrefix = action.mInternalName +
                ((type == SimpleICMActionType.NORMAL) ? "-normal" : "");
        // Forwarding can also be set for these actions
        personalDestination = findPersonalDestinationForId(json,
                PERSONAL_DESTINATION_FORWARD + "@" + keyPrefix);
        if (personalDestination != null)
        {
            action.mDestination =
                    getString(personalDestination, "Number.Number._");
        }
        // Set the rings for all types.
        setRingersForAction(json, action, keyPrefix);

        // whether to screen first
        JSONObject challengeRule = findById(json, "Rules", RULE_SCREEN_CHALLENGE + "@" + keyPrefix, null);
        // Only the rule's presence counts. Its content is not inspected.
        if (challengeRule != null)
        {
            // this is a screen-first rule
            action.mScreenFirst = true;
        }

        sLog.d("Action ", action);
    }

    private boolean isUnwantedCallersGroup(JSONObject group)
    {
        return isSpecificGroup(group, CONTACT_GROUP_UNWANTED_TAG);
    }

    private boolean isVIPGroup(JSONObject group)
    {
        return isSpecificGroup(group, CONTACT_GROUP_VIP_TAG);
    }

    /**
     * optString gives an empty string for a missing first tag, so a group without tags never
     * matches.
     */
    private boolean isSpecificGroup(JSONObject group, String name)
    {
        boolean result = false;
        if (group != null)
        {
            JSONArray serviceTags = group.optJSONArray("ServiceTags");
            if (serviceTags != null)
            {
                result = (name.equals(serviceTags.optString(0)));
            }
        }
        return result;
    }

    /**
     * Personal destinations are always matched on their Id member.
     */
    private JSONObject findPersonalDestinationForId(JSONObject json, String personalDestinationId)
    {
        return findById(json, "PersonalDestinations", personalDestinationId, null);
    }

    /**
     * For "MasterNarrative.DefaultRingTimeout._", stepThroughStructure reaches DefaultRingTimeout
     * and the text after the last dot, "_", is the key read from it.
     */
    static Integer getInt(JSONObject json, String thing)
    {
        Integer result = null;
        JSONObject j = stepThroughStructure(json, thing);
        if (j != null)
        {
            int i = j.optInt(thing.substring(thing.lastIndexOf('.') + 1));
            result = Integer.valueOf(i);
        }
        return result;
    }

    /**
     * Returns null both when the path breaks and when the final key is absent, since the fallback
     * passed to optString is null.
     */
    static String getString(JSONObject json, String thing)
    {
        String result = null;
        JSONObject j = stepThroughStructure(json, thing);
        if (j != null)
        {
            result = j.optString(thing.substring(thing.lastIndexOf('.') + 1), null);
        }
        return result;
    }

    /**
     * Returns null when the path breaks or the final value is not an array.
     */
    static JSONArray getArray(JSONObject json, String thing)
    {
        JSONArray result = null;
        JSONObject j = stepThroughStructure(json, thing);
        if (j != null)
        {
            result = j.optJSONArray(thing.substring(thing.lastIndexOf('.') + 1));
        }
        return result;
    }

    /**
     * A broken path or a missing or non-boolean value gives false.
     */
    static boolean getBool(JSONObject json, String thing)
    {
        boolean result = false;
        JSONObject j = stepThroughStructure(json, thing);
        if (j != null)
        {
            result = j.optBoolean(thing.substring(thing.lastIndexOf('.') + 1));
        }
        return result;
    }

    /**
     * Descends through every segment except the last and returns the object that holds the final
     * key. Once a step yields null, the result stays null. A path without dots returns json
     * itself.
     */
    static JSONObject stepThroughStructure(JSONObject json, String thing)
    {
        final String re = "\\.";
        String[] parts = thing.split(re);
        for (int i = 0; i < parts.length - 1; i++)
        {
            if (json != null)
            {
                json = json.optJSONObject(parts[i]);
            }
        }
        return json;
    }

    /**
     * Decides which constructor branch runs, based solely on the profile selected in the master
     * narrative.
     */
    private boolean isSimpleICM(JSONObject json)
    {
        String activeProfile = getActiveProfile(json);

        if (PROFILE_SIMPLE_ICM.equals(activeProfile) ||
            PROFILE_DND.equals(activeProfile) ||
            PROFILE_FORWARDING.equals(activeProfile))
        {
            return true;
        }
        return false;
    }

    /**
     * Phone names and numbers pass through LogHasher rather than being printed raw. Non-managed
     * instances print their profile list instead.
     */
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        if (mECM)
        {
            b.append("Profile ").append(mProfile);

            if (mForward != null)
            {
                b.append(", Global forward number ").append(mForward);
            }

            b.append(", Normal: ").append(mNormal);

            if (mVIP != null)
            {
                b.append(", VIP: ").append(mVIP);
            }

            if (mUnwanted != null)
            {
                b.append(", Unwanted: ").append(mUnwanted);
            }

            if (mWithheld != null)
            {
                b.append(", Withheld: ").append(mWithheld);
            }

            if (mNumbers != null)
            {
                for (int i = 0; i < mNumbers.length; i++)
                {
                    SimpleICMPhoneNumber n = mNumbers[i];
                    if (n != null)
                    {
                        b.append(", Number ").append(i).append(": ").
                                append(LogHasher.logHasher(n.mName)).
                                append(" ").
                                append(LogHasher.logHasher(n.mNumber));
                    }
                }
            }
        }
        else
        {
            b.append("Active Profile ").
                    append(mActiveProfile).
                    append(", Profiles ").
                    append(Arrays.toString(mProfiles));
        }
        return b.toString();
    }

    //  Here's the functions that decode from one to the other.

    private String fetchConfigICM() throws JSONException
    {
        // Retrieve the ICM info that was set at the last ICM fetch.
        sLog.d("fetchConfigICM - active profile  is ", mActiveProfile);

        final JSONObject masterNarrative = mJson.getJSONObject("MasterNarrative");
        final JSONObject activeProfileObject = masterNarrative.getJSONObject("ActiveProfile");
        activeProfileObject.put("_", mActiveProfile.getId());

        // Update the choices so that the new choice is selected.
        int index = mActiveProfile.getChoiceIndex();
        // Replaces ActiveChoice with a single-element array, e.g. [{"_":2}] for a named profile.
        masterNarrative.put("ActiveChoice",
            (new JSONArray()).put(0, (new JSONObject()).put("_", index)));

        // Update the MasterNarrative as well.
        JSONArray ifs = masterNarrative.getJSONObject("Action").getJSONArray("Ifs");
        int ifsLength = ifs.length();

        for (int i = 0; i < ifsLength; i++)
        {
            JSONObject _if = ifs.optJSONObject(i);
            JSONObject condition = _if.getJSONObject("Condition");
            JSONObject conditionValue = condition.getJSONObject("Value");
            // Exactly one if, the one at the choice index, ends up with Value true. For
            // time-based, index 3, all entries below it become false.
            conditionValue.put("_", (i == index));

            // If the active choice is the one that loads a named profile,
            // point it at the active profile.
            if (i == index && index == 2)
            {
                JSONObject action = _if.getJSONObject("Action");
                action.getJSONObject("ProfileId").put("_", mActiveProfile.getId());
            }
        }

        // The voicemail forward profile and the synthetic number-forward entry share one id, so
        // the forwarding rule's action is what tells them apart when the config is read again.
        if (mActiveProfile.isForwarding())
        {
            // Update the forwarding rule to match the profile.
            JSONObject forwardingRule = findById(mJson, "Rules", RULE_FORWARD, null);
            if (forwardingRule != null)
            {
                // Set the forwarding rule in MasterNarrative to Voice-Mail, or
                // not, depending upon the given profile.
                if (mActiveProfile.isVm())
                {
                    forwardingRule.put("Action", new JSONObject().put("_CLASS",
                            "ICM_Voicemail"));
                }
                else
                {
                    // Sends calls to the global forward destination without voicemail fallback.
                    // The constructor recognizes this non-voicemail action as the synthetic
                    // forward entry.
                    forwardingRule.put("Action", new JSONObject()
                        .put("_CLASS", "ICM_Destination")
                        .put("PersonalDestination", new JSONObject().put("_", PERSONAL_DESTINATION_FORWARD))
                        .put("VoicemailOnBusy", new JSONObject().put("_", false))
                        .put("RingTimeout", new JSONObject().put("_", 0))
                        .put("VoicemailOnNoAnswer", new JSONObject().put("_", false))
                        .put("ForwardingPermitted", new JSONObject().put("_", true))
                    );
                }
            }
        }

        sLog.d("Master narrative is now:");
        sLog.d(mJson.getJSONObject("MasterNarrative").toString(2));

        return mJson.toString();
    }

    /**
     * The managed path validates first, so a SimpleICMError is thrown before any JSON is built. It
     * then assembles a new config rather than editing the fetched one.
     */
    public String fetchConfig(SIContactGroups groups) throws JSONException, SimpleICMError
    {
        if (!mECM)
        {
            return fetchConfigICM();
        }
        JSONObject config;
        validate();

        config = new JSONObject();
        JSONObject masterNarrative;
        // The master narrative's first two ifs load the fixed ring and forward profiles with Value
        // false. The third, marked true, loads whichever managed profile mProfile selects.
        boolean dnd = (mProfile == SimpleICMProfile.DND);
        boolean forward = (mProfile == SimpleICMProfile.FORWARD);
        // here's the master narrative:

        masterNarrative = objectFromString("{\"Action\":" +
                "{\"_CLASS\":\"ICM_Choose\"," +
                "\"Ifs\":[{\"Condition\":" +
                "{\"Value\":{\"_\":false},\"_CLASS\":\"ICM_Value\"}," +
                "\"Action\":" +
                "{\"_CLASS\":\"ICM_LoadProfile\"," +
                "\"ProfileId\":{\"_\":\"ProfileRingYourPhone\"}}," +
                "\"_CLASS\":\"ICM_ICMIf\"}," +
                "{\"Condition\":" +
                "{\"Value\":{\"_\":false},\"_CLASS\":\"ICM_Value\"}," +
                "\"Action\":" +
                "{\"_CLASS\":\"ICM_LoadProfile\"," +
                "\"ProfileId\":{\"_\":\"ProfileForward\"}}," +
                "\"_CLASS\":\"ICM_ICMIf\"}," +
                "{\"Condition\":" +
                "{\"Value\":{\"_\":true},\"_CLASS\":\"ICM_Value\"}," +
                "\"Action\":" +
                "{\"_CLASS\":\"ICM_LoadProfile\"," +
                "\"ProfileId\":{\"_\":\"" +
                (dnd ? PROFILE_DND : forward ? PROFILE_FORWARDING : PROFILE_SIMPLE_ICM) +
                "\"}}," +
                "\"_CLASS\":\"ICM_ICMIf\"}]," +
                "\"Otherwise\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[{\"Condition\":" +
                "{\"ScheduleId\":{\"_\":\"schedulesSpecialDays\"}," +
                "\"_CLASS\":\"ICM_InSchedule\"}," +
                "\"Action\":{\"_CLASS\":\"ICM_LoadProfile\"," +
                "\"ProfileId\":{\"_\":\"ProfileNormal\"}}," +
                "\"_CLASS\":\"ICM_ICMIf\"}]," +
                "\"Otherwise\":{\"_CLASS\":\"ICM_LoadProfile\"," +
                "\"ProfileId\":{\"_\":\"ProfileNormal\"}}}}," +
                "\"_CLASS\":\"ICM_MasterNarrative\"," +
                "\"Id\":{\"_\":\"\"}}");

        config.put("MasterNarrative", masterNarrative);

        // Omitted when null, which the constructor reads back as null when MasterNarrative exists
        // without it.
        if (mRingTimeout != null)
        {
            JSONObject timeout = new JSONObject();
            timeout.put("_", mRingTimeout);
            masterNarrative.put("DefaultRingTimeout", timeout);
        }

        sLog.v("MasterNarrative ", masterNarrative);

        // and the default ICM
        JSONObject defaultConfig;

        // Base content: four profiles, the device's own destination, three rule sets and five
        // rules. There is no DestinationGroups array until innerAddRingers creates one.
        defaultConfig = objectFromString("{\"Profiles\":[{\"Action\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetForward\"}},\"_CLASS\":\"ICM_Profile\",\"Id\":{\"_\":\"ProfileForward\"},\"PresentationName\":{\"_\":\"Forward all calls\"}},{\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[],\"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetNormal\"}}},\"_CLASS\":\"ICM_Profile\",\"SpeedNumber\":{\"_\":\"2\"},\"Id\":{\"_\":\"ProfileNormal\"},\"PresentationName\":{\"_\":\"Normal\"}},{\"Action\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetRingYourPhone\"}},\"_CLASS\":\"ICM_Profile\",\"SpeedNumber\":{\"_\":\"1\"},\"Id\":{\"_\":\"ProfileRingYourPhone\"},\"PresentationName\":{\"_\":\"Ring your phone\"}},{\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[ ], \"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{ \"_\" : \"\" }}},\"_CLASS\":\"ICM_Profile\",\"Id\":{\"_\":\"ProfileECMAvailable\"},\"PresentationName\":{\"_\": \"ECM Available\"}}],\"PersonalDestinations\":[{\"Action\":{\"Args\":[{\"DistinctiveRing\":{\"Value\":{\"_\":\"STANDARD\"},\"_CLASS\":\"ICM_DistinctiveRing\"},\"_CLASS\":\"ICM_SetRingType\"},{\"_CLASS\":\"ICM_SetNoCallScreening\"}],\"_CLASS\":\"ICM_ICMDo\"},\"_CLASS\":\"ICM_PersonalDestination\",\"Number\":{\"_CLASS\":\"ICM_ThisDevice\"},\"Id\":{\"_\":\"PersonalDestinationDefault\"},\"PresentationName\":{\"_\":\"My Phone\"}}],\"RuleSets\" : [{\"_CLASS\":\"ICM_RuleSet\",\"Id\":{\"_\":\"RuleSetNormal\"},\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleDefault\"},{\"_\":\"ChallengeRuleDefault\"}]},{\"_CLASS\":\"ICM_RuleSet\",\"Id\":{\"_\":\"RuleSetForward\"},\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleForward\"},{\"_\":\"ChallengeRuleDefault\"}]},{\"_CLASS\":\"ICM_RuleSet\",\"Id\":{\"_\":\"RuleSetRingYourPhone\"},\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleDefault\"},{\"_\":\"ChallengeRuleDefault\"}]}],\"Rules\":[{\"Action\":{\"_CLASS\":\"ICM_RingbackDefault\"},\"_CLASS\":\"ICM_RingbackRule\",\"Id\":{\"_\":\"RingbackRuleDefault\"}},{\"Action\":{\"_CLASS\":\"ICM_Allow\"},\"_CLASS\":\"ICM_RejectionRule\",\"Id\":{\"_\":\"RejectionRuleDefault\"}},{\"Action\":{\"_CLASS\":\"ICM_Permit\"},\"_CLASS\":\"ICM_ChallengeRule\",\"Id\":{\"_\":\"ChallengeRuleDefault\"}},{\"Action\":{\"RingTimeout\":{\"_\":0},\"_CLASS\":\"ICM_Destination\",\"VoicemailOnBusy\":{\"_\":true},\"VoicemailOnNoAnswer\":{\"_\":true},\"PersonalDestination\":{\"_\":\"PersonalDestinationDefault\"},\"ForwardingPermitted\":{\"_\":false}},\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\"ForwardingRuleDefault\"}},{\"Action\":{\"_CLASS\":\"ICM_Voicemail\"},\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\"ForwardingRuleForward\"}}]};");
        // Since there could be multiple profiles, rules, etc, we can't take this apart as a fixed thing.
        // put all the array things back into the one object
        JSONArray defaultArray = defaultConfig.optJSONArray("Profiles");
        // get the right place in the old one
        JSONObject old;
        JSONObject action;
        // The available profile's empty Ifs and empty Otherwise rule set are the slots that addIf
        // and the normal action fill.
        old = findById(defaultConfig, "Profiles", PROFILE_SIMPLE_ICM, null);
        action = old.optJSONObject("Action");

        JSONArray ifArray = action.optJSONArray("Ifs");

        // now other things that need to be put in ifs
        // for the VIP callers
        if (mVIP != null)
        {
            addIf(ifArray, mVIP, "vip", defaultConfig, CONTACT_GROUP_VIP_TAG, groups);
        }
        // for unwanted callers
        if (mUnwanted != null)
        {
            addIf(ifArray, mUnwanted, "unwanted", defaultConfig, CONTACT_GROUP_UNWANTED_TAG, groups);
        }

        // now do the anonymous callers
        if (mWithheld != null)
        {
            addIf(ifArray, mWithheld, "withheld", defaultConfig, null, groups);
        }

        // default case
        String ruleSetId = determineActionRuleSet(mNormal, "normal", defaultConfig);
        JSONObject ruleSet = action.optJSONObject("Otherwise");
        ruleSet = ruleSet.optJSONObject("RuleSetId");
        ruleSet.put("_", ruleSetId);

        // phone numbers
        if (mNumbers != null)
        {
            JSONArray personalDestinations = defaultConfig.optJSONArray("PersonalDestinations");

            // count skips null entries, so ids stay consecutive: [A, null, B] gives Ring0 for A
            // and Ring1 for B.
            int count = 0;
            for (SimpleICMPhoneNumber number : mNumbers)
            {
                if (number != null)
                {
                    JSONObject dest = formatPersonalDestination(PERSONAL_DESTINATION_PHONES + count, number.mNumber, number.mName);
                    personalDestinations.put(dest);

                    sLog.d("Personal destination ", LogHasher.logHasher(number.mName), " ", LogHasher.logHasher(number.mNumber));
                    count++;
                }
            }
            // A group ringing every phone, "DestinationGroup@hidden", is placed in its own hidden
            // profile under the name "numbers".
            boolean[] ringers = new boolean[count];
            Arrays.fill(ringers, true);
            addToHiddenProfile(innerAddRingers("hidden", ringers, defaultConfig), "numbers", defaultConfig);
        }

        // Add our ecm forwarding and DND profiles, which shouldn't be affected by simple icm.
        for (int i = 0; i < 2; i++)
        {
            // Iteration 0 builds the DND profile, which falls back to the shared voicemail rule
            // set. Iteration 1 builds the forward profile, which falls back to
            // "RuleSetForward@forward" targeting the global forward destination.
            boolean dndprofile = (i == 0);
            JSONObject profile =
                    objectFromString("{\"_CLASS\":\"ICM_Profile\",\"PresentationName\":{\"_\": \"" + (dndprofile ? "ECM Do Not Disturb" : "ECM Forward All Calls") +
                            "\"},\"Id\":{\"_\" : \"" +
                            (dndprofile ? PROFILE_DND : PROFILE_FORWARDING)
                            + "\"},\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[],\"Otherwise\":" +
                            "{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{ \"_\" : \"" + (dndprofile ? RULESET_VOICEMAIL : "RuleSetForward@forward") +
                            "\"}}}}");
            defaultArray.put(profile);
            if (dndprofile)
            {
                addVoicemailRuleSet(defaultConfig);
            }
            else
            {
                addForwardingRuleSet("RuleSetForward@forward", "ForwardingRuleForward@forward", "forward", "PersonalDestinationForward", defaultConfig);
            }
            // copy the reject conditions into this profile as well
            JSONObject temp = profile.optJSONObject("Action");
            JSONArray profileIfs = temp.optJSONArray("Ifs");
            // Every reject entry already in the available profile is also added to this profile,
            // so rejected callers are still rejected under DND and forwarding.
            for (int j = 0; j < ifArray.length(); j++)
            {
                String s;
                JSONObject theIf = ifArray.optJSONObject(j);
                s = getString(theIf, "Action.RuleSetId._");
                if (RULESET_REJECT.equals(s))
                {
                    profileIfs.put(theIf);
                }
            }
        }
        // Forwarding
        String iso = (mForwardOnBusy ? "1" : "0") + (mForwardOnNoAnswer ? "1" : "0") + "OK";
        // Always added. With mForward null, formatPersonalDestination makes it an ICM_ThisDevice
        // destination instead of a telephone number.
        JSONObject dest = formatPersonalDestination(PERSONAL_DESTINATION_FORWARD, mForward, iso);
        defaultConfig.optJSONArray("PersonalDestinations").put(dest);
        sLog.d("Forwarding number ", mForward);
        addToHiddenProfile(dest, "forward", defaultConfig);

        // Copy the arrays that are present into the returned config.
        final String[] arrays = new String[]{
                "PersonalDestinations", "Rules", "RuleSets", "Profiles", "DestinationGroups"
        };
        // Copies only the arrays present, so DestinationGroups appears only when some action or
        // the phone list created one.
        for (String s : arrays)
        {
            JSONArray a = defaultConfig.optJSONArray(s);
            if (a != null)
            {
                config.put(s, a);
            }
        }
        sLog.v("Returning ", config);
        return config.toString();
    }

    /**
     * Logs and returns null on a parse error. Callers then dereference the result, so every
     * template must be valid JSON.
     */
    private JSONObject objectFromString(String s)
    {
        JSONObject result = null;
        try
        {
            result = new JSONObject(s);
        }
        catch (JSONException e)
        {
            sLog.w("Error in JSON ", s);
        }
        return result;
    }

    /**
     * Builds a destination with derived inner ids such as "$Do<name>" and
     * "$TelephoneNumber<name>". The number and presentation name are escaped with
     * JSONObject.quote; name is inserted as is, so it should contain no quote or backslash.
     */
    private JSONObject formatPersonalDestination(String name, String number, String presentationName)
    {
        String type;
        String addition;
        // A null number means the call goes to this device, so no Number value is written.
        if (number != null)
        {
            type = "ICM_TelephoneNumber";
            addition = ",\"Number\":{\"_\":" + JSONObject.quote(number) + "}";
        }
        else
        {
            // for ring-your-phone
            type = "ICM_ThisDevice";
            addition = "";
        }
        // The PresentationName key "_" is written unquoted, which the org.json parser accepts.
        String result = "{" +
                ((presentationName != null) ?
                        "\"PresentationName\":{ _ : " + JSONObject.quote(presentationName) + "}," : "") +
                "\"_CLASS\":\"ICM_PersonalDestination\"," +
                "\"Id\":{\"_\":\"" + name + "\"}," +
                "\"Action\":{\"_CLASS\":\"ICM_ICMDo\"," +
                "\"Id\":{\"_\":\"$Do" + name + "\"}," +
                "\"Args\":[{\"_CLASS\":\"ICM_SetNoCallScreening\"," +
                "\"Id\":{\"_\":\"$SetNoCallScreening" + name + "\"}}]}," +
                "\"Number\":{\"Id\":{\"_\":\"$TelephoneNumber" + name + "\"}," +
                "\"_CLASS\":\"" + type + "\""
                + addition +
                "}}";

        return objectFromString(result);
    }

    /**
     * Appends one if that loads the action's rule set. A group tag becomes a contact-group
     * condition using the id from groups, and a null tag becomes the anonymous-call condition.
     */
    private void addIf(JSONArray Ifs, SimpleICMAction action, String name, JSONObject parent, String groupTag, SIContactGroups groups)
    {
        String ruleSetId = determineActionRuleSet(action, name, parent);
        String condition = (groupTag != null) ? "{\"_CLASS\":\"ICM_InContactGroup\"," + "\"ContactGroupId\":" + "{\"_\":\"" + groups.findGroupIdByTag(groupTag) + "\"}}" : "{\"_CLASS\":\"ICM_IsAnonymousCall\"}";

        JSONObject _if = objectFromString("{\"_CLASS\":" +
                "\"ICM_ICMIf\",\"Action\": " +
                "{\"_CLASS\":" +
                "\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"" + ruleSetId + "\"}}," +
                "\"Condition\":" + condition + "}");
        Ifs.put(_if);
        // For a NORMAL action a second entry is added under "<name>-normal", with the type
        // switched to VOICEMAIL for that call only. The recursion stops after one level, and the
        // restore keeps the caller's model unchanged.
        if (action.mType == SimpleICMActionType.NORMAL)
        {
            String n = name + "-normal";
            action.mType = SimpleICMActionType.VOICEMAIL;
            addIf(Ifs, action, n, parent, groupTag, groups);
            action.mType = SimpleICMActionType.NORMAL;
        }
    }

    /**
     * Builds and returns the rule set id for one action, adding the rules, rule sets, destinations
     * and hidden profiles it needs to defaultConfig. For a NORMAL action a merged copy is used:
     * values come from mNormal unless the action supplies them, e.g. mNormal RING with name "vip"
     * gives "RuleSetRingPhones@vip".
     */
    private String determineActionRuleSet(SimpleICMAction action1, String name, JSONObject defaultConfig)
    {
        String result;
        SimpleICMAction action = action1;

        if (action.mType == SimpleICMActionType.NORMAL)
        {
            action = new SimpleICMAction();
            // default all the values to the ones for normal
            action.mDestination = mNormal.mDestination;
            action.mInternalName = mNormal.mInternalName;
            action.mScreenFirst = mNormal.mScreenFirst;
            action.mRingers = mNormal.mRingers;
            action.mType = mNormal.mType;
            if (action1.mDestination != null)
            {
                action.mDestination = action1.mDestination;
            }
            if (action1.mInternalName != null)
            {
                action.mInternalName = action1.mInternalName;
            }
            // Screening is always taken from the action itself, even when it is false, unlike the
            // other fields, which fall back to mNormal when null.
            action.mScreenFirst = action1.mScreenFirst;
            if (action1.mRingers != null)
            {
                action.mRingers = action1.mRingers;
            }
        }

        String dest = action.mDestination;
        SimpleICMActionType type = action.mType;
        // The action's own forward destination id, e.g. "PersonalDestinationForward@withheld".
        String dest_name = PERSONAL_DESTINATION_FORWARD + '@' + name;

        JSONObject ringers;
        ringers = addRingers(name, action, defaultConfig);

        // the challenge rule can be common to all types
        boolean screenFirst = action.mScreenFirst;
        // Screened actions reference their own challenge rule. All others use the shared default.
        String rname = screenFirst ? RULE_SCREEN_CHALLENGE + "@" + name : "ChallengeRuleDefault";

        if (screenFirst)
        {
            String content;
            content = "{\"_CLASS\":\"ICM_ChallengeRule\",\"Id\":{\"_\":\"" + rname + "\"}," +
                    "\"Action\":{\"_CLASS\":\"ICM_AnnouncedCaller\"}}";
            JSONObject rule = addToArray(defaultConfig, "Rules", content);
            // Only the ring rule set refers to the screening rule directly, so other types get it
            // through a hidden profile named with suffix 1.
            if (type != SimpleICMActionType.RING)
            {
                addToHiddenProfile(rule, name + '1', defaultConfig);
            }
        }
        // make it a hidden profile if necessary
        if (ringers != null && type != SimpleICMActionType.RING)
        {
            addToHiddenProfile(ringers,
                    name + '2', defaultConfig);
        }

        // and now do some specific work for each type
        if (type == SimpleICMActionType.RING)
        {

            // ringing action - ruleset depends on this action only
            result = RULESET_RING + "@" + name;

            // the forwarding rule can either be default or the ringers
            String fname;

            // Without ringers the default forwarding rule is used. Otherwise a per-action rule
            // sends the call to the action's destination group.
            if (ringers == null)
            {
                fname = "ForwardingRuleDefault";
            }
            else
            {
                fname = "ForwardingRuleRing" + "@" + name;
                String content = "{\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\"" + fname + "\"},\"Action\":{\"_CLASS\":\"ICM_Group\"" + ",\"Id\":{\"_\":\"$Group@" + name + "\"},\"DestinationGroup\":" + "{\"_\":\"" + getString(
                        ringers, "Id._") + "\"}}}";
                addToArray(defaultConfig, "Rules", content);
            }
            // Rule sets always list ringback, rejection, forwarding and challenge rules in this
            // order, like the templates.
            String content = "{\"_CLASS\":\"ICM_RuleSet\"" + ",\"Rules\":[{\"_\":\"RingbackRuleDefault\"}," + "{\"_\":\"RejectionRuleDefault\"}," + "{\"_\":\"" + fname + "\"}," + "{\"_\":\"" + rname + "\"}]," + "\"Id\":{\"_\":\"" + result + "\"}}";
            addToArray(defaultConfig, "RuleSets", content);
        }
        else if (type == SimpleICMActionType.FORWARD)
        {
            result = RULESET_FORWARD + "@" + name;
            String rname2 = RULE_FORWARD + "@" + name;
            // Uses the action's own destination when it has one, otherwise the global forward
            // destination.
            addForwardingRuleSet(result, rname2, name, (dest != null) ? dest_name : PERSONAL_DESTINATION_FORWARD, defaultConfig);
        }
        else if (type == SimpleICMActionType.VOICEMAIL)
        {
            // Voicemail and reject rule sets have fixed ids and are shared, so they are added only
            // once per build.
            result = RULESET_VOICEMAIL;
            addVoicemailRuleSet(defaultConfig);
        }
        else if (type == SimpleICMActionType.REJECT)
        {
            result = RULESET_REJECT;
            if (!isRulesetPresent(RULESET_REJECT, defaultConfig))
            {
                addToArray(defaultConfig, "RuleSets", "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleReject\"},{\"_\":\"ForwardingRuleDefault\"},{\"_\":\"ChallengeRuleDefault\"}],\"Id\":{\"_\":\"RuleSetRejectCall\"}}");
                addToArray(defaultConfig, "Rules",
                        "{\"Action\":{\"_CLASS\":\"ICM_RejectAnnouncement\"},\"_CLASS\":\"ICM_RejectionRule\",\"Id\":{\"_\":\"RejectionRuleReject\"}}");
            }
        }
        else
        {
            sLog.d("Unexpected type ", type);
            result = null;
        }

        // The action's destination is always added. Only non-forward types also get a hidden
        // profile, since the forward rule set already references it.
        if (dest != null)
        {
            JSONObject destination = formatPersonalDestination(dest_name, dest, null);
            defaultConfig.optJSONArray("PersonalDestinations").put(destination);
            if (type != SimpleICMActionType.FORWARD)
            {
                addToHiddenProfile(destination, name, defaultConfig);
            }
        }

        return result;
    }

    /**
     * The named array must already exist in parent. Returns the parsed object so callers can
     * reference its id.
     */
    private JSONObject addToArray(JSONObject parent, String parameter, String representation)
    {
        JSONObject passedTo = objectFromString(representation);
        JSONArray array = parent.optJSONArray(parameter);
        array.put(passedTo);
        sLog.d(parameter, " are now ", array);
        return passedTo;
    }

    /**
     * Adds a profile "ProfileECMHidden@<id>" that loads rule set "RuleSetHidden@<id>", where id is
     * the object's own Id._. For "PersonalDestinationForward@vip" with name "vip", it also adds
     * rule "ForwardingRuleHidden@vip" pointing at that destination.
     */
    private void addToHiddenProfile(JSONObject object, String name, JSONObject parent)
    {
        sLog.d("Adding ", name, " with hidden data ", object);
        String hiddenRuleName;
        String hiddenProfile = "ProfileECMHidden";
        String hiddenRuleSet = "RuleSetHidden";

        String rule2;
        String addition;

        String id = getString(object, "Id._");
        hiddenRuleSet += "@" + id;

        String cls = object.optString("_CLASS");
        // A challenge rule enters the rule set as its challenge slot, beside default forwarding.
        // Groups and destinations get a new forwarding rule instead.
        if ("ICM_ChallengeRule".equals(cls))
        {
            hiddenRuleName = "ForwardingRuleDefault";
            rule2 = id;
        }
        else
        {
            hiddenRuleName = RULE_FORWARD_HIDDEN + "@" + name;
            if ("ICM_DestinationGroup".equals(cls))
            {
                addition = "{\"_CLASS\":\"ICM_Group\",\"Id\":{\"_\":\"$GroupHidden@" + name + "\"}," +
                        "\"DestinationGroup\":{\"_\":\"" + id + "\"}}";
            }
            else
            {
                addition =
                        "{\"_CLASS\":\"ICM_Destination\"," +
                                "\"Id\":{\"_\":\"$DestinationHidden@" + name + "\"}," +
                                "\"PersonalDestination\":" +
                                "{\"_\":\"" + id + "\"}}";
            }
            addToArray(parent, "Rules", "{\"_CLASS\":\"ICM_ForwardingRule\"," +
                    "\"Id\":{\"_\":\"" + hiddenRuleName + "\"}," +
                    "\"Action\":" +
                    addition + "}");
            rule2 = "ChallengeRuleDefault";
        }

        String content = "{\"_CLASS\":\"ICM_Profile\",\"PresentationName\":" +
                "{\"_\": \"ECM hidden:" + name + "\"}," +
                "\"Id\":{\"_\":\"" + hiddenProfile + "@" + id + "\"}," +
                "\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[],\"Otherwise\":" +
                "{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{ \"_\" : \"" + hiddenRuleSet + "\"}}}}";
        addToArray(parent, "Profiles", content);

        addToArray(parent, "RuleSets",
                "{\"_CLASS\":\"ICM_RuleSet\"" + ",\"Rules\":[{\"_\":\"RingbackRuleDefault\"}," + "{\"_\":\"RejectionRuleDefault\"}," + "{\"_\":\"" + hiddenRuleName + "\"}," + "{\"_\":\"" + rule2 + "\"}]," + "\"Id\":" + "{\"_\":\"" + hiddenRuleSet + "\"}}");
    }

    // if there are ringers, add them with a DestinationGroup and return it.
    private JSONObject addRingers(String name, SimpleICMAction action, JSONObject parent)
    {
        JSONObject dest = null;

        if (action.mRingers != null)
        {
            boolean[] ringers = action.mRingers;
            dest = innerAddRingers(name, ringers, parent);
        }
        return dest;
    }

    /**
     * Builds a parallel pattern with one try per true flag. [true,false,true] gives tries for
     * Ring0 and Ring2, each lasting mRingTimeout or 30000. Busy and no-answer go to the global
     * forward destination when their flags are set, otherwise to voicemail.
     */
    private JSONObject innerAddRingers(String name, boolean[] ringers, JSONObject parent)
    {
        JSONObject dest;
        final String group = "DestinationGroup";
        final String groupId = group + "@" + name;
        final String forwardOnBusy = "{\"_CLASS\":\"ICM_Destination\",\"Id\":{\"_\":\"$DestinationOnBusy@" + name + "\"},\"VoicemailOnBusy\":{\"_\":false},\"VoicemailOnNoAnswer\":{\"_\":false},\"ForwardingPermitted\":{\"_\":false},\"PersonalDestination\":{\"_\":\"" + PERSONAL_DESTINATION_FORWARD + "\"}}";
        final String forwardOnNoAnswer = "{\"_CLASS\":\"ICM_Destination\",\"Id\":{\"_\":\"$DestinationOnNoAnswer@" + name + "\"},\"VoicemailOnBusy\":{\"_\":false},\"VoicemailOnNoAnswer\":{\"_\":false},\"ForwardingPermitted\":{\"_\":false},\"PersonalDestination\":{\"_\":\"" + PERSONAL_DESTINATION_FORWARD + "\"}}";
        final String sendToVm = "{\"_CLASS\":\"ICM_Voicemail\"}";

        String description =
                "{\"_CLASS\":\"" +
                        "ICM_DestinationGroup\",\"Pattern\":" +
                        "{\"_CLASS\":" +
                        "\"ICM_Pattern\",\"Pattern\"" +
                        ":{\"Args\":[],\"_CLASS\":" +
                        "\"ICM_Par\"},\"CommitType\":{\"Value\"" +
                        ":{\"_\":\"explicit\"},\"_CLASS\":" +
                        "\"ICM_DestinationCommitType\"}}," +
                        "\"Id\":{\"_\":\"" + groupId + "\"},\"OnBusy\":" +
                        (mForwardOnBusy ?
                                forwardOnBusy :
                                sendToVm) +
                        ",\"OnNoAnswer\":" +
                        (mForwardOnNoAnswer ?
                                forwardOnNoAnswer :
                                sendToVm) +
                        "}";

        dest = objectFromString(description);

        JSONObject pattern = dest.optJSONObject("Pattern");
        pattern = pattern.optJSONObject("Pattern");
        JSONArray array = pattern.optJSONArray("Args");
        for (int i = 0; i < ringers.length; i++)
        {
            boolean b = ringers[i];
            if (b)
            {
                String content = "{\"_CLASS\":\"ICM_ICMTry\"" + ",\"Duration\":{\"_\" : " + ((mRingTimeout != null) ? mRingTimeout : 30000) + "}," + "\"StartDelay\":{\"_\":0}," + "\"PersonalDestination\":{\"_\":\"" + PERSONAL_DESTINATION_PHONES + i + "\"}," + "\"ForwardingPermitted\":{\"_\":false}}";
                JSONObject args = objectFromString(content);
                array.put(args);
            }
        }
        // The DestinationGroups array is created on first use. The put on a fresh key is not
        // expected to fail, so the exception is ignored.
        array = parent.optJSONArray("DestinationGroups");
        if (array == null)
        {
            array = new JSONArray();
            try
            {
                parent.put("DestinationGroups", array);
            }
            catch (JSONException ex)
            {
            }
        }
        array.put(dest);
        return dest;
    }

    /**
     * Adds the shared voicemail rule set and its rule only once, however many actions use
     * voicemail.
     */
    private void addVoicemailRuleSet(JSONObject defaultConfig)
    {
        if (!isRulesetPresent(RULESET_VOICEMAIL, defaultConfig))
        {
            addToArray(defaultConfig, "RuleSets", "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":" + "[{\"_\":\"RingbackRuleDefault\"}," + "{\"_\":\"RejectionRuleDefault\"}," +
                    "{\"_\":\"ForwardingRuleVoicemail\"}," + "{\"_\":\"ChallengeRuleDefault\"}]," + "\"Id\":{\"_\":\"" + RULESET_VOICEMAIL + "\"}}");
            addToArray(defaultConfig, "Rules", "{\"Action\":{\"_CLASS\":\"ICM_Voicemail\"}," + "\"_CLASS\":\"ICM_ForwardingRule\"," + "\"Id\":{\"_\":\"ForwardingRuleVoicemail\"}}");
        }
    }

    /**
     * Forwarding here permits onward forwarding and has no voicemail fallback on busy or no
     * answer.
     */
    private void addForwardingRuleSet(String ruleSet, String forwardingRule, String name, String dest_name, JSONObject defaultConfig)
    {
        String content = "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":" + "[{\"_\":\"RingbackRuleDefault\"}," + "{\"_\":\"RejectionRuleDefault\"}," + "{\"_\":\"" + forwardingRule + "\"}," + "{\"_\":\"ChallengeRuleDefault\"}]," + "\"Id\":{\"_\":\"" + ruleSet + "\"}" + "}";

        addToArray(defaultConfig, "RuleSets", content);

        content = "{\"Action\":{\"_CLASS\":\"ICM_Destination\",\"Id\":{\"_\":\"$Destination@" + name + "\"}," +
                "\"VoicemailOnBusy\":{\"_\":false}," +
                "\"VoicemailOnNoAnswer\":{\"_\":false}," +
                "\"ForwardingPermitted\":{\"_\":true}," +
                "\"PersonalDestination\":" +
                "{\"_\":\"" + dest_name + "\"}},"
                + "\"_CLASS\":\"ICM_ForwardingRule\"," +
                "\"Id\":{\"_\":\"" + forwardingRule + "\"}" +
                "}";
        addToArray(defaultConfig, "Rules", content);
    }

    // check whether a rule set with the given Id exists.
    private static boolean isRulesetPresent(String itemTest, JSONObject parent)
    {

        return isIdPresent(parent, "RuleSets", itemTest);
    }

    // check if an Id exists in a given field.
    private static boolean isIdPresent(JSONObject parent,
            String fieldName, String itemTest)
    {
        boolean found = false;
        JSONArray arr = parent.optJSONArray(fieldName);

        if (arr != null)
        {
            for (int i = 0; (!found) && (i < arr.length()); ++i)
            {
                JSONObject o = arr.optJSONObject(i);
                if (o != null)
                {
                    final String name = getString(o, "Id._");
                    found = itemTest.equals(name);
                }
            }
        }

        return found;
    }

    /*
     * Validate the simple ICM config.  Throws a SimpleICMError on failure.
     */
    public void validate() throws SimpleICMError
    {
        if (mNormal != null)
        {
            mNormal.mInternalName = "normal";
        }

        if (mVIP != null)
        {
            mVIP.mInternalName = "vip";
        }

        if (mUnwanted != null)
        {
            mUnwanted.mInternalName = "unwanted";
        }

        if (mWithheld != null)
        {
            mWithheld.mInternalName = "withheld";
        }

        if (mNormal == null)
        {
            throw new SimpleICMError(SimpleICMErrorType.ERROR_MISSING_NORMAL, "normal");
        }

        validateAction(mNormal);
        validateAction(mVIP);
        validateAction(mUnwanted);
        validateAction(mWithheld);
        // When several flags need a forward number, the hint names no-answer first, then busy,
        // then the profile.
        if ((mForward == null) && (mForwardOnBusy ||
                                   mForwardOnNoAnswer ||
                                   SimpleICMProfile.FORWARD.equals(mProfile)))
        {
            String hint = "profile";
            if (mForwardOnNoAnswer)
            {
                hint = "forwardOnNoAnswer";
            }
            else if (mForwardOnBusy)
            {
                hint = "forwardOnBusy";
            }
            throw new SimpleICMError(SimpleICMErrorType.ERROR_REQUIRES_DESTINATION, hint);
        }
    }

    /**
     * An action with no type is skipped. A NORMAL type is rejected only on mNormal, since NORMAL
     * means "copy mNormal".
     */
    private void validateAction(SimpleICMAction action) throws SimpleICMError
    {
        int i;
        boolean ringer;
        if (action == null || action.mType == null)
        {
            return;
        }

        if (action.mType.equals(SimpleICMActionType.NORMAL))
        {
            // can't nest
            if (action == mNormal)
            {
                throw new SimpleICMError(SimpleICMErrorType.ERROR_INVALID_TYPE, action.mInternalName + ".type");
            }
        }

        // Flags must match the phone count, so with no phones any non-null ringer array fails
        // unless it is empty, and an empty one then fails the at-least-one check. With two phones,
        // [false,false] gives ERROR_MISSING_RINGER.
        int length = (mNumbers != null) ? mNumbers.length : 0;

        if (action.mRingers != null)
        {
            if (action.mRingers.length != length)
            {
                throw new SimpleICMError(SimpleICMErrorType.ERROR_INVALID_RINGERS, action.mInternalName + ".ringers");
            }
            ringer = false;
            for (i = 0; !ringer && i < action.mRingers.length; i++)
            {
                ringer |= action.mRingers[i];
            }
            if (!ringer)
            {
                throw new SimpleICMError(SimpleICMErrorType.ERROR_MISSING_RINGER, action.mInternalName + ".ringers");
            }
        }
        // A forward action needs either its own destination or the global forward number.
        if (action.mType.equals(SimpleICMActionType.FORWARD))
        {
            if ((mForward == null) && (action.mDestination == null))
            {
                throw new SimpleICMError(SimpleICMErrorType.ERROR_MISSING_DESTINATION, action.mInternalName + ".destination");
            }
        }
    }

    enum SimpleICMErrorType
    {
        /** There is no normal action. */
        ERROR_MISSING_NORMAL,
        /** If forwarding for busy, no-answer or the forward profile, global forward number must be set. */
        ERROR_REQUIRES_DESTINATION,
        /** The normal action can't itself be of type normal. */
        ERROR_INVALID_TYPE,
        /** Ringers array doesn't match the number of phones. */
        ERROR_INVALID_RINGERS,
        /** An action with ringers must ring at least one phone. */
        ERROR_MISSING_RINGER,
        /** Forwarding actions require a destination - global or local */
        ERROR_MISSING_DESTINATION,
    };

    /*
     * Represents anything wrong with the SimpleICM - detected when
     * we validate the values we were given to update the ICM.
     */
    public static class SimpleICMError extends Throwable
    {
        final SimpleICMErrorType mError;
        final String mHint;

        SimpleICMError(SimpleICMErrorType error, String hint)
        {
            mError = error;
            mHint = hint;
        }

        /**
         * Gives text such as "ERROR_MISSING_RINGER on vip.ringers".
         */
        public String toString()
        {
            return mError + " on " + mHint;
        }
    };

    /*
     * @return whether this is really a Simple ICM.
     */
    public synchronized boolean isECM()
    {
        return mECM;
    }

    /*
     * The profiles of the Customer Profile Gateway
     * ICM.  These are only available if this isn't
     * really an ECM.
     */
    public synchronized NotSimpleICMProfile[] getProfiles()
    {
        return mProfiles;
    }

    /*
     * The current profile of the Customer Profile
     * Gateway.  This is only available if this
     * isn't really an ECM.
     */
    public synchronized NotSimpleICMProfile getActiveProfile()
    {
        return mActiveProfile;
    }

    /*
     * Indicates that this profile has been selected
     * for the CPG ICM - ONLY useful if we don't have
     * a real Simple ICM.
     */

    public synchronized void setActiveProfile(NotSimpleICMProfile profile)
    {
        mActiveProfile = profile;
    }
}
