// Stand-in for the Smack 3 fork's Affiliate: a user with an affiliation (owner, admin, member...) in a room.
package org.jivesoftware.smackx.muc;

public class Affiliate {
    private final String mJid;
    private final String mAffiliation;

    public Affiliate(String jid, String affiliation) {
        mJid = jid;
        mAffiliation = affiliation;
    }

    public String getJid() {
        return mJid;
    }

    public String getAffiliation() {
        return mAffiliation;
    }
}
