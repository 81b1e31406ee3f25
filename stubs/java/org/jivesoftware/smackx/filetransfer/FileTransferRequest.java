// Stand-in for the Smack 3 fork's FileTransferRequest: a peer's offer of a file, which can be accepted or rejected.
package org.jivesoftware.smackx.filetransfer;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

public class FileTransferRequest {
    private final FileTransferManager mManager;
    private final String mRequestor;
    private final String mStreamId;
    private final String mFileName;
    private final long mFileSize;
    private final String mMimeType;

    public FileTransferRequest(FileTransferManager manager, String requestor, String streamId, String fileName,
                               long fileSize, String mimeType) {
        mManager = manager;
        mRequestor = requestor;
        mStreamId = streamId;
        mFileName = fileName;
        mFileSize = fileSize;
        mMimeType = mimeType;
    }

    public String getRequestor() {
        return mRequestor;
    }

    public String getStreamID() {
        return mStreamId;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public IncomingFileTransfer accept() {
        return new IncomingFileTransfer(this);
    }

    /** Tells the peer the offer is declined (403 forbidden). */
    public void reject() {
        IQ refusal = new IQ() {
            @Override
            public String getChildElementXML() {
                return null;
            }
        };
        refusal.setType(IQ.Type.ERROR);
        refusal.setTo(mRequestor);
        refusal.setPacketID(mStreamId);
        refusal.setError(new XMPPError(403, XMPPError.Type.CANCEL, "forbidden", "Offer declined"));
        mManager.getConnection().sendPacket(refusal);
    }
}
