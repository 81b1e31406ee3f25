// Stand-in for the Smack 3 fork's FileTransferManager: makes outgoing file transfers and keeps the listeners for
// incoming offers (the stand-in connection parses no incoming offer).
package org.jivesoftware.smackx.filetransfer;

import org.jivesoftware.smack.Connection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileTransferManager {
    private final Connection mConnection;
    private final List<FileTransferListener> mListeners = new CopyOnWriteArrayList<FileTransferListener>();

    public FileTransferManager(Connection connection) {
        mConnection = connection;
    }

    Connection getConnection() {
        return mConnection;
    }

    public void addFileTransferListener(FileTransferListener listener) {
        mListeners.add(listener);
    }

    public void removeFileTransferListener(FileTransferListener listener) {
        mListeners.remove(listener);
    }

    /** A transfer to the peer's full JID (with its resource). */
    public OutgoingFileTransfer createOutgoingFileTransfer(String userId) {
        if (userId == null || userId.indexOf('/') < 0) {
            throw new IllegalArgumentException("The provided user id was not a full JID (i.e. with resource part)");
        }
        return new OutgoingFileTransfer(mConnection, userId);
    }
}
