package com.cysadex.im;

/**
 * The display details found for a JID: the name to show, and the contact it belongs to if any.
 */
public interface ContactDisplayResult
{
    boolean isContact();

    Long getContactId();

    String getJid();

    String getDisplayName();
}
