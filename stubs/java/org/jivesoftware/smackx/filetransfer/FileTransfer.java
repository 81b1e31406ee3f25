// Stand-in for the Smack 3 fork's FileTransfer: the state of one file transfer (XEP-0096) with a peer.
package org.jivesoftware.smackx.filetransfer;

/**
 * Unlike Smack's class, this stub counts no bytes written, so it offers no progress or
 * amount-written figures.
 */
public abstract class FileTransfer {
    public enum Status {
        error, initial, negotiating_transfer, refused, negotiating_stream, negotiated, in_progress, complete, cancelled
    }

    private final String mPeer;
    private volatile Status mStatus = Status.initial;
    private String mFileName;
    private long mFileSize;
    private Exception mException;

    protected FileTransfer(String peer) {
        mPeer = peer;
    }

    public String getPeer() {
        return mPeer;
    }

    public Status getStatus() {
        return mStatus;
    }

    /** Moves to the new status; returns the old one. */
    protected synchronized Status setStatus(Status status) {
        Status old = mStatus;
        mStatus = status;
        return old;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    protected void setFileInfo(String fileName, long fileSize) {
        mFileName = fileName;
        mFileSize = fileSize;
    }

    public Exception getException() {
        return mException;
    }

    protected void setException(Exception exception) {
        mException = exception;
    }

    public boolean isDone() {
        return mStatus == Status.cancelled || mStatus == Status.error || mStatus == Status.complete
            || mStatus == Status.refused;
    }

    public abstract void cancel();
}
