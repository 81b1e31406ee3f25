/*
 * Pairs a display name with a jid, optionally linked to a contact ID, for code that works with
 * ContactDisplayResult, such as joining recipient names into one label.
 */
package com.cysadex.im;

public class JidDisplayResult implements ContactDisplayResult
{
    private final String mName;
    private final String mJid;
    /**
     * This stays null when the two-argument constructor is used, and passing null also leaves it
     * null. isContact is true only when a non-null ID was given.
     */
    private Long mContactID;

    public JidDisplayResult(String name, String jid)
    {
        mName = name;
        mJid = jid;
    }

    public JidDisplayResult(String name, String jid, Long contactID)
    {
        this(name, jid);
        mContactID = contactID;
    }

    @Override
    public boolean isContact()
    {
        return this.mContactID != null;
    }

    @Override
    public Long getContactId()
    {
        return mContactID;
    }

    @Override
    public String getDisplayName()
    {
        return mName;
    }

    @Override
    public String getJid()
    {
        return mJid;
    }
}
