package com.cysadex.ctd;

/**
 * The status activity gets this from the service binder and drops it when the connection ends, so
 * callers there must check it for null.
 */
public interface CTDCallInterface {
    /**
     * Create a CTD call
     *
     * @param mailboxId Mailbox id of current account
     * @param source    Phone number for source leg of CTD call
     * @param target    Phone number for target leg of CTD call
     * @return          A CTDCallData object to keep track of the
     *                  call in progress
     */
    public CTDCallData makeCTDCall(Long mailboxId,
                                   String source,
                                   String target);

    /**
     * End a CTD call
     */
    public void endCTDCall(Long mailboxId);

    /**
     * Cancel a CTD call
     */
    public void cancelCTDCall(Long mailboxId);
}
