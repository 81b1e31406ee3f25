// Stand-in for the Smack 3 fork's OutgoingFileTransfer: offers a file to a peer (XEP-0096 stream initiation) on
// a thread of its own, reporting each status change and the stream, or the error, to its NegotiationProgress.
package org.jivesoftware.smackx.filetransfer;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.Replies;
import org.jivesoftware.smack.util.StringUtils;

import java.io.OutputStream;

public class OutgoingFileTransfer extends FileTransfer {
    public interface NegotiationProgress {
        void statusUpdated(Status oldStatus, Status newStatus);

        void outputStreamEstablished(OutputStream stream);

        void errorEstablishingStream(Exception e);
    }

    private final Connection mConnection;
    private NegotiationProgress mCallback;

    OutgoingFileTransfer(Connection connection, String peer) {
        super(peer);
        mConnection = connection;
    }

    private void changeStatus(Status status) {
        Status old = setStatus(status);
        NegotiationProgress callback = mCallback;
        if (callback != null && old != status) {
            callback.statusUpdated(old, status);
        }
    }

    /**
     * Unlike Smack, which throws IllegalArgumentException for a null progress, this stub accepts
     * null and then reports nothing.
     */
    public synchronized void sendFile(final String fileName, final long fileSize, final String description,
                                      NegotiationProgress progress) {
        if (getStatus() != Status.initial) {
            throw new IllegalStateException("The transfer has already been started.");
        }
        setFileInfo(fileName, fileSize);
        mCallback = progress;
        new Thread("File transfer to " + getPeer()) {
            @Override
            public void run() {
                changeStatus(Status.negotiating_transfer);
                final String sid = StringUtils.randomString(10);
                IQ offer = new IQ() {
                    @Override
                    public String getChildElementXML() {
                        return "<si xmlns=\"http://jabber.org/protocol/si\" id=\"" + sid
                            + "\" profile=\"http://jabber.org/protocol/si/profile/file-transfer\">"
                            + "<file xmlns=\"http://jabber.org/protocol/si/profile/file-transfer\" name=\""
                            + StringUtils.escapeForXML(fileName) + "\" size=\"" + fileSize + "\"><desc>"
                            + StringUtils.escapeForXML(description) + "</desc></file></si>";
                    }
                };
                offer.setType(IQ.Type.SET);
                offer.setTo(getPeer());
                try {
                    Replies.sendAndWait(mConnection, offer);
                    // The peer accepted, but this stand-in has no bytestream method to stream the file over.
                    throw new XMPPException("No bytestream method is available to send " + fileName);
                } catch (XMPPException e) {
                    // A peer's 403 refusal also ends in error here, whereas Smack's
                    // OutgoingFileTransfer sets the refused status for it.
                    fail(e);
                }
            }
        }.start();
    }

    private void fail(Exception e) {
        if (getStatus() == Status.cancelled) {
            return;
        }
        setException(e);
        changeStatus(Status.error);
        NegotiationProgress callback = mCallback;
        if (callback != null) {
            callback.errorEstablishingStream(e);
        }
    }

    @Override
    public void cancel() {
        changeStatus(Status.cancelled);
    }
}
