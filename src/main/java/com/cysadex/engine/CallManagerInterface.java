package com.cysadex.engine;

import com.cysadex.callmanager.frontend.BCMFragment;

/**
 * API exposed to UI for management of the ECM
 */
public interface CallManagerInterface {

    /**
     * Cause a background fetch of the Call Manager data.
     * @param mailboxId The id of the relevant mailbox
     */
    void fetchCallManager(long mailboxId);

    /**
     * Send an ICM request to the server to reflect our current state.
     * Note that this only requests the sending of the ICM.
     * @param mailboxId The id of the relevant mailbox
     */
    void sendICM(long mailboxId);

    /**
     * Send a BCM request to change the BCM settings
     * @param mailboxId       The id of the relevant mailbox
     * @param newBCMState     The new value of the BCM forwarding radio.
     * @param callScreening  Whether priority callers are allowed.
     * @param redirectNumber The redirect number
     * @param completionHandler The completion handler to be notified of success or failure.
     */
    void sendBCM(long mailboxId,
                 BCMFragment.BCMRadioButton newBCMState,
                 Boolean callScreening,
                 String redirectNumber,
                 KickData.KickCallback completionHandler);

    /**
     * Gets the CommPortal Call Manager URL for the mailbox.
     * @param mailboxId The id of the relevant mailbox
     * @return The URL
     */
    String getCommPortalCallManagerURL(long mailboxId);

    /**
     * Whether the user does not want to be disturbed.
     * @param mailboxId The id of the relevant mailbox
     * @return True if they do not
     */
    boolean mustNotBeDisturbed(long mailboxId);
}
