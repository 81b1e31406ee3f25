/*
 * Holds six subscriber setting objects for a mailbox's call management, set once in the
 * constructor, and exposes their flags through getters that mostly forward to a single object. The
 * only combined value is whether the account phone rings: it is true only when the FMFM setting
 * says so and unconditional forwarding to another number is off. The do-not-disturb object backs
 * three getters, including the SCA subscription flag, while the SCA numbers object supplies only
 * the priority number list.
 */
package com.cysadex.engine;

import com.cysadex.callmanager.FMFMRule;

public class BCMData {

    private final SISubscriberBCM mSISubscriberBCM;
    private final SISubscriberDoNotDisturb mSISubscriberDoNotDisturb;
    private final SISubscriberFMFM mSISubscriberFMFM;
    private final SISubscriberUncondCallForw mSISubscriberUncondCallForw;
    private final SISubscriberFMFMRules mSISubscriberFMFMRules;
    private final SISubscriberSCANumbers mSISubscriberSCANumbers;

    /**
     * Each argument is stored as given without a null check, so a null argument shows up later as
     * a NullPointerException from the getter that reads it.
     */
    public BCMData(SISubscriberBCM SISubscriberBCM,
                   SISubscriberDoNotDisturb SISubscriberDoNotDisturb,
                   SISubscriberFMFM SISubscriberFMFM,
                   SISubscriberUncondCallForw SISubscriberUncondCallForw,
                   SISubscriberFMFMRules SISubscriberFMFMRules,
                   SISubscriberSCANumbers SISubscriberSCANumbers) {
        mSISubscriberBCM = SISubscriberBCM;
        mSISubscriberDoNotDisturb = SISubscriberDoNotDisturb;
        mSISubscriberFMFM = SISubscriberFMFM;
        mSISubscriberUncondCallForw = SISubscriberUncondCallForw;
        mSISubscriberFMFMRules = SISubscriberFMFMRules;
        mSISubscriberSCANumbers = SISubscriberSCANumbers;
    }

    public boolean isBCMSubscribed() {
        return mSISubscriberBCM.isSubscribed();
    }

    public boolean isDNDEnabled() {
        return mSISubscriberDoNotDisturb.isEnabled();
    }

    public boolean allowPriorityCallers() {
        return mSISubscriberDoNotDisturb.allowPriorityCallers();
    }

    /**
     * For example, if FMFM ring-account-phone is true and forwarding to another number is also
     * true, this returns false; with forwarding off it returns true.
     */
    public boolean isRingAccountPhone() {
        boolean ringAccountPhone = mSISubscriberFMFM.isRingAccountPhone();

        // If forwarding is set then FMFM is inaccessible
        boolean forwardingIsSet = isForwardToAnotherNumber();

        return (ringAccountPhone && !forwardingIsSet);
    }

    public boolean isRingAllPhonesTogether() {
        return mSISubscriberFMFM.isRingAllPhonesTogether();
    }

    public boolean isRingAllPhonesInOrder() {
        return mSISubscriberFMFM.isRingAllPhonesInOrder();
    }

    public boolean isForwardToAnotherNumber() {
        return mSISubscriberUncondCallForw.isForwardToAnotherNumber();
    }

    public String getForwardingNumber() {
        return mSISubscriberUncondCallForw.getForwardingNumber();
    }

    public FMFMRule[] getRules() {
        return mSISubscriberFMFMRules.getRules();
    }

    public String[] getPriorityNumbers() {
        return mSISubscriberSCANumbers.getNumbers();
    }

    public boolean isDNDSubscribed() {
        return mSISubscriberDoNotDisturb.isSubscribed();
    }

    /**
     * SCA subscription is read from the do-not-disturb object, not from the SCA numbers object
     * that getPriorityNumbers uses.
     */
    public boolean isSCASubscribed() {
        return mSISubscriberDoNotDisturb.isSCASubscribed();
    }

    public boolean isFMFMSubscribed() {
        return mSISubscriberFMFM.isSubscribed();
    }

    public boolean isUCFSubscribed() {
        return mSISubscriberUncondCallForw.isSubscribed();
    }
}
