// Stand-in for the Smack 3 fork's IncomingFileTransfer: receives an accepted file. The stand-in offers no
// bytestream method to the peer, so the transfer ends in error.
package org.jivesoftware.smackx.filetransfer;

import org.jivesoftware.smack.XMPPException;

import java.io.File;

public class IncomingFileTransfer extends FileTransfer {
    IncomingFileTransfer(FileTransferRequest request) {
        super(request.getRequestor());
        setFileInfo(request.getFileName(), request.getFileSize());
    }

    public void recieveFile(File file) throws XMPPException {
        setStatus(Status.negotiating_stream);
        XMPPException e = new XMPPException("No bytestream method is available to receive " + file);
        setException(e);
        setStatus(Status.error);
        throw e;
    }

    @Override
    public void cancel() {
        setStatus(Status.cancelled);
    }
}
