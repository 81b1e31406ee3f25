package com.cysadex.groupcontacts;

import com.cysadex.log.LogHasher;

/**
 * A class representing a group contact. Fields are extracted using a table projection.
 *
 */
public class GroupContact
{
    /** The group contact's ID. */
    private final long mGroupContactId;

    /** The group contact's display name. */
    private String mDisplayName;

    /** The group contact's number of members. */
    private final int mNumMembers;

    /**
     * Constructor.
     *
     * @param id The group contact ID.
     * @param displayName The group contact display name.
     * @param numMembers The group contact number of members.
     */
    public GroupContact(long id, String displayName, int numMembers)
    {
        mGroupContactId = id;
        mDisplayName = displayName;
        mNumMembers = numMembers;
    }

    /**
     * @return The group contact's ID.
     */
    public long getId()
    {
        return mGroupContactId;
    }

    /**
     * @return The group contact's display name.
     */
    public String getDisplayName()
    {
        return mDisplayName;
    }

    /**
     * @param displayName The group contact's new display name.
     */
    public void setDisplayName(String displayName)
    {
        mDisplayName = displayName;
    }

    /**
     * @return Whether the group contact has any members.
     */
    public boolean hasMembers()
    {
        // Uses the count captured when this object was built. Setting members through
        // GroupContactManager does not update it, so reload the contact to see a new count. Any
        // non-zero count, negative included, counts as having members.
        return mNumMembers != 0;
    }

    @Override
    public String toString()
    {
        // The display name goes through LogHasher rather than into the log as is. Pass any new
        // personal field the same way.
        return "GroupContact, ID: " + mGroupContactId
                + ", displayName: " + LogHasher.logHasher(mDisplayName);
    }
}
