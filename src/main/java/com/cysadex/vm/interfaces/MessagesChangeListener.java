package com.cysadex.vm.interfaces;

/**
 * Told when the messages in the mailbox have changed.
 */
public interface MessagesChangeListener
{
    /**
     * @param forced true if the change must be shown even when nothing seems to differ
     */
    void onMessagesUpdated(boolean forced);
}
