/*
 * Offers a message listing as an SIMessages service only while the class of service allows
 * undelete.
 */
package com.cysadex.engine;

class SIDeletedMessages extends SIMessages {
    private final SICos mSICos;

    SIDeletedMessages(EngineContextInterface engineContextInterface,
                      long mailboxId,
                      String mailboxNumber,
                      SICos siCos,
                      SIAccountSettings siAccountSettings) {
        super("SubscriberAllMessages%3Ffolder%3DTrash", engineContextInterface, mailboxId, mailboxNumber, siAccountSettings);
        mSICos = siCos;
    }

    @Override
    protected boolean isSupportedByServer() {
        // Reads the package-visible SICos field directly, so it reflects that object's current
        // value.
        return mSICos.mUndeleteAllowed;
    }
}
