// Stand-in for the Smack 3 fork's FileTransferListener: told of each file a peer offers.
package org.jivesoftware.smackx.filetransfer;

public interface FileTransferListener {
    void fileTransferRequest(FileTransferRequest request);
}
