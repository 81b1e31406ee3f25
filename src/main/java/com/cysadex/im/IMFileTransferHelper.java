/*
 * Links XMPP file transfers to the attachment rows that describe them. Three static maps, all
 * guarded by the class lock and keyed by chat item id, hold three kinds of transfer: inbound
 * offers not yet answered, accepted inbound transfers, and outgoing transfers. acceptFileTransfer
 * moves an offer from the first map to the second. A transfer leaves through reject, cancel, the
 * end of receiving or a full clear, and most of these exits write a file_status to the item's
 * attachment row through XmppImProcessor. Map changes happen under the lock, while protocol calls
 * and database writes happen outside it.
 */
package com.cysadex.im;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cysadex.common.ManagedCursor;
import com.cysadex.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

/**
 * Keeps the file transfers in progress, keyed by the id of their chat item, and moves the
 * file_status of their attachment rows along: 0 requested, 1 in progress, 2 completed,
 * 3 cancelled, 4 error, 5 rejected.
 */
public class IMFileTransferHelper {
    private static final Logger sLog = new Logger(IMFileTransferHelper.class);

    /**
     * Filled by cacheInboundFileTransfer and emptied by accept, reject or cancel; an entry here
     * counts as a live inbound transfer.
     */
    private static final Map<Long, FileTransferRequest> sInboundRequests = new HashMap<>();
    /**
     * The receiving thread removes its own entry when it finishes. A cancel that removes the entry
     * first tells that thread the row has already been marked.
     */
    private static final Map<Long, IncomingFileTransfer> sInboundTransfers = new HashMap<>();
    /**
     * Entries stay until markOutgoingFileTransferComplete, a cancel or
     * clearFileTransferAttachments removes them.
     */
    private static final Map<Long, OutgoingFileTransfer> sOutgoingTransfers = new HashMap<>();

    private IMFileTransferHelper() {
    }

    public static synchronized void cacheInboundFileTransfer(FileTransferRequest request, long itemId) {
        sInboundRequests.put(itemId, request);
    }

    public static synchronized void cacheOutgoingFileTransfer(OutgoingFileTransfer transfer, long itemId) {
        sOutgoingTransfers.put(itemId, transfer);
    }

    public static synchronized boolean isLiveInboundFileTransfer(long itemId) {
        return sInboundRequests.containsKey(itemId) || sInboundTransfers.containsKey(itemId);
    }

    public static synchronized boolean isLiveOutgoingFileTransfer(long itemId) {
        return sOutgoingTransfers.containsKey(itemId);
    }

    /**
     * Only drops the entry; the attachment's file_status is not changed here.
     */
    public static synchronized void markOutgoingFileTransferComplete(long itemId) {
        sOutgoingTransfers.remove(itemId);
    }

    /**
     * Accepts the offer cached for the item and receives the file into its attachment on a
     * thread of its own.
     */
    public static ChatConnectionResult acceptFileTransfer(final Context context, final long itemId) {
        final FileTransferRequest request;
        synchronized (IMFileTransferHelper.class) {
            // The offer is removed first, so a second accept for the same item finds nothing and
            // fails instead of accepting twice.
            request = sInboundRequests.remove(itemId);
        }
        final long attachmentId = attachmentIdForItem(context, itemId);
        if (request == null || attachmentId < 0) {
            sLog.w("No file transfer offer to accept for item ", itemId);
            // When there is a row but no cached offer (for example after
            // clearFileTransferAttachments), the row is marked as error so it does not stay
            // pending; when there is no row (id -1), nothing is marked.
            if (attachmentId >= 0) {
                setStatus(context, attachmentId, IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR);
            }
            return ChatConnectionResult.ERROR_FILE_TRANSFER;
        }

        final IncomingFileTransfer transfer = request.accept();
        synchronized (IMFileTransferHelper.class) {
            // The transfer is registered before the status changes and the thread starts, so a
            // cancel arriving in between can find and cancel it.
            sInboundTransfers.put(itemId, transfer);
        }
        setStatus(context, attachmentId, IMDBDefinition.AttachmentTable.FILE_STATUS_IN_PROGRESS);
        // The target file is the attachment's own file, found from the attachment URI with this
        // row's id appended.
        final File file = new File(IMProvider.attachmentFilePath(
            context, ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI, attachmentId)));
        new Thread("Receive file for item " + itemId) {
            @Override
            public void run() {
                int status;
                try {
                    transfer.recieveFile(file);
                    status = IMDBDefinition.AttachmentTable.FILE_STATUS_COMPLETED;
                } catch (XMPPException e) {
                    sLog.exception("Failed to receive file for item " + itemId, e);
                    // Only an XMPPException is turned into the error status here; other exceptions
                    // are not caught by this thread.
                    status = IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR;
                }
                synchronized (IMFileTransferHelper.class) {
                    // A cancelled transfer has already been removed and marked.
                    if (sInboundTransfers.remove(itemId) == null) {
                        return;
                    }
                }
                // This line is reached only when this thread removed its own entry, so a transfer
                // cancelled before finishing is not overwritten with completed or error.
                setStatus(context, attachmentId, status);
            }
        }.start();
        // SUCCESS means only that the offer was accepted and receiving has started; the outcome
        // arrives later in the row's file_status.
        return ChatConnectionResult.SUCCESS;
    }

    public static void rejectFileTransfer(Context context, long itemId) {
        FileTransferRequest request;
        synchronized (IMFileTransferHelper.class) {
            request = sInboundRequests.remove(itemId);
        }
        if (request != null) {
            try {
                request.reject();
            } catch (IllegalStateException e) {
                // reject throwing IllegalStateException is treated as being offline. The row is
                // marked rejected either way, and also when no offer was cached.
                sLog.w("Not connected, so the rejection of item ", itemId, " was not sent");
            }
        }
        setStatusForItem(context, itemId, IMDBDefinition.AttachmentTable.FILE_STATUS_REJECTED);
    }

    public static void cancelInboundFileTransfer(Context context, long itemId) {
        IncomingFileTransfer transfer;
        synchronized (IMFileTransferHelper.class) {
            // Both maps are cleared so the item is cancelled whether it was still an offer or
            // already accepted; an offer removed here is dropped without sending a rejection.
            sInboundRequests.remove(itemId);
            transfer = sInboundTransfers.remove(itemId);
        }
        if (transfer != null) {
            transfer.cancel();
        }
        // The row is marked cancelled even when no transfer was held for the item.
        setStatusForItem(context, itemId, IMDBDefinition.AttachmentTable.FILE_STATUS_CANCELLED);
    }

    public static void cancelOutgoingFileTransfer(Context context, long itemId) {
        OutgoingFileTransfer transfer;
        synchronized (IMFileTransferHelper.class) {
            transfer = sOutgoingTransfers.remove(itemId);
        }
        if (transfer != null) {
            transfer.cancel();
        }
        setStatusForItem(context, itemId, IMDBDefinition.AttachmentTable.FILE_STATUS_CANCELLED);
    }

    public static void cancelAllTransfers(Context context) {
        cancelTransfers(context, null);
    }

    /**
     * Cancels the transfers with the JID, whatever its resource.
     */
    public static void cancelAllTransfersForJid(Context context, String jid) {
        cancelTransfers(context, IMUtils.bareJid(jid));
    }

    /**
     * A null bareJid matches every transfer. Ids are only collected under the lock and are
     * cancelled afterwards, because the cancel methods remove entries from these same maps, which
     * cannot change while they are being iterated.
     */
    private static void cancelTransfers(Context context, String bareJid) {
        List<Long> inbound = new ArrayList<>();
        List<Long> outgoing = new ArrayList<>();
        synchronized (IMFileTransferHelper.class) {
            for (Map.Entry<Long, FileTransferRequest> e : sInboundRequests.entrySet()) {
                // Offers are matched by their requestor and transfers by their peer, each reduced
                // to a bare JID, so every resource of the contact matches.
                if (bareJid == null || bareJid.equals(IMUtils.bareJid(e.getValue().getRequestor()))) {
                    inbound.add(e.getKey());
                }
            }
            for (Map.Entry<Long, IncomingFileTransfer> e : sInboundTransfers.entrySet()) {
                if (bareJid == null || bareJid.equals(IMUtils.bareJid(e.getValue().getPeer()))) {
                    inbound.add(e.getKey());
                }
            }
            for (Map.Entry<Long, OutgoingFileTransfer> e : sOutgoingTransfers.entrySet()) {
                if (bareJid == null || bareJid.equals(IMUtils.bareJid(e.getValue().getPeer()))) {
                    outgoing.add(e.getKey());
                }
            }
        }
        sLog.i("Cancelling ", inbound.size(), " inbound and ", outgoing.size(), " outgoing transfers");
        for (long itemId : inbound) {
            cancelInboundFileTransfer(context, itemId);
        }
        for (long itemId : outgoing) {
            cancelOutgoingFileTransfer(context, itemId);
        }
    }

    /**
     * Forgets the transfers of a connection that is gone, marking the unfinished ones as failed.
     * With deleteFiles, every attachment file is deleted as well.
     */
    public static void clearFileTransferAttachments(Context context, boolean deleteFiles) {
        // The maps are emptied without calling cancel or reject on the protocol objects.
        synchronized (IMFileTransferHelper.class) {
            sInboundRequests.clear();
            sInboundTransfers.clear();
            sOutgoingTransfers.clear();
        }
        ContentValues values = new ContentValues(1);
        // Rows still at 0 (requested) or 1 (in progress) become 4 (error); rows at any other
        // status keep it.
        values.put("file_status", IMDBDefinition.AttachmentTable.FILE_STATUS_ERROR);
        context.getContentResolver().update(IMProvider.ATTACHMENT_CONTENT_URI,
                                            values,
                                            "file_status=? OR file_status=?",
                                            new String[] { "0", "1" });
        if (deleteFiles) {
            // listFiles returns null when the directory is missing or cannot be read. Otherwise
            // every file in the directory is deleted, not only those of the rows changed above.
            File[] files = IMProvider.attachmentDirectory(context).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.delete()) {
                        sLog.w("Failed to delete attachment file ", file.getName());
                    }
                }
            }
        }
    }

    /**
     * Deletes the attachment row of a file transfer and its file, cancelling the transfer first.
     */
    public static void deleteFileTransfer(Context context, long attachmentId) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI, attachmentId);
        long itemId = -1;
        // The item id is read before anything else, because the row itself is deleted at the end.
        try (Cursor c = ManagedCursor.query(cr, uri, new String[] { "item_id" }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                itemId = c.getLong(0);
            }
        }
        // The id stays -1 when the row is missing; then only the file and row deletion run. A
        // cancel writes the cancelled status just before the row goes.
        if (itemId >= 0) {
            if (isLiveInboundFileTransfer(itemId)) {
                cancelInboundFileTransfer(context, itemId);
            }
            if (isLiveOutgoingFileTransfer(itemId)) {
                cancelOutgoingFileTransfer(context, itemId);
            }
        }
        File file = new File(IMProvider.attachmentFilePath(context, uri));
        // The exists check keeps a file that was never written from being logged as a failed
        // delete.
        if (file.exists() && !file.delete()) {
            sLog.w("Failed to delete file of transfer ", attachmentId);
        }
        cr.delete(uri, null, null);
    }

    /**
     * Logs the name and size of every file in the attachment directory.
     */
    public static void dumpFileTransferDirectory(Context context) {
        File[] files = IMProvider.attachmentDirectory(context).listFiles();
        sLog.i("Attachment directory holds ", (files == null) ? 0 : files.length, " files");
        if (files != null) {
            for (File file : files) {
                sLog.i("    ", file.getName(), " ", file.length(), " bytes");
            }
        }
    }

    private static long attachmentIdForItem(Context context, long itemId) {
        try (Cursor c = ManagedCursor.query(context.getContentResolver(),
                                            IMUtils.getAttachmentUriForIm(itemId),
                                            new String[] { "_id" })) {
            // Only the first matching row's _id is used; -1 means the item has no attachment row.
            return (c != null && c.moveToFirst()) ? c.getLong(0) : -1;
        }
    }

    private static void setStatusForItem(Context context, long itemId, int status) {
        long attachmentId = attachmentIdForItem(context, itemId);
        if (attachmentId >= 0) {
            setStatus(context, attachmentId, status);
        }
    }

    private static void setStatus(Context context, long attachmentId, int status) {
        // Every status write in this class goes through XmppImProcessor.updateFileTransferStatus
        // with the attachment id.
        XmppImProcessor.updateFileTransferStatus(context.getContentResolver(), attachmentId, status);
    }
}
