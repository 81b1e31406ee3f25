/*
 * Tests the IM provider's attachment paths through the app's ContentResolver. insertItem writes a
 * chat row and returns its id, attachments and file transfers are attached to that id, and
 * fileStatus reads back the transfer's file_status. The tests cover three cases: an MMS body built
 * from text and a stored attachment and then unpacked, a draft attachment whose source stream
 * fails partway, and accepting and rejecting file transfers.
 */
package com.cysadex.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cysadex.im.mms.MmsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Attachments of chat items in the IM store: MMS bodies carry them to the gateway as MIME, and
 * file transfers move their status along.
 */
@RunWith(RobolectricTestRunner.class)
public class IMAttachmentTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /**
     * Inserts an acknowledged chat row with fixed text, direction and date, using the conversation
     * id as the remote JID as well. It returns the row id parsed from the URI that the insert
     * gives back.
     */
    private long insertItem(String conversationId, int type)
    {
        ContentValues values = new ContentValues();
        values.put("remote_jid", conversationId);
        values.put("conversation_id", conversationId);
        values.put("text", "hello");
        values.put("dir", 1);
        values.put("date", 1000L);
        values.put("type", type);
        values.put("acked", 1);
        return ContentUris.parseId(mResolver.insert(IMUtils.getChatUriForConversation(conversationId), values));
    }

    /**
     * Reads file_status for the item's attachment and asserts that a row exists, so a missing
     * attachment fails the test instead of returning a value.
     */
    private int fileStatus(long itemId)
    {
        try (Cursor c = mResolver.query(IMUtils.getAttachmentUriForIm(itemId), new String[] { "file_status" },
                                        null, null, null))
        {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void mmsBodyCarriesTextAndStoredAttachment()
    {
        long itemId = insertItem("447700900123@mms.example.com", 5);
        // The bytes include zero and high values, so the comparison checks that binary content
        // survives the MIME round trip unchanged.
        byte[] image = new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
        IMProvider.addAttachment(mResolver, image, "photo.png", "image/png", itemId);

        // The body is built from the text plus the attachment stored for itemId; unpacking returns
        // the text and puts bytes, fileName and mimeType into the map.
        String body = MmsUtils.addAttachmentToBody(mContext, "447700900123@mms.example.com", "Look at this", itemId);
        Map<String, Object> attachment = new HashMap<>();
        assertEquals("Look at this", MmsUtils.unpackMimeBody(body, attachment));
        assertArrayEquals(image, (byte[]) attachment.get("bytes"));
        assertEquals("photo.png", attachment.get("fileName"));
        assertEquals("image/png", attachment.get("mimeType"));

        // Plain chat text is not MIME: it comes back whole, with no attachment.
        Map<String, Object> none = new HashMap<>();
        assertEquals("just text", MmsUtils.unpackMimeBody("just text", none));
        assertTrue(none.isEmpty());
    }

    @Test
    public void attachmentCutShortByAReadErrorIsNotStored()
    {
        // Any URI works here because the shadow resolver serves the stream registered for it.
        Uri photo = Uri.parse("content://media.example/photo/1");
        // The picture's first bytes arrive, then reading it fails.
        shadowOf(mResolver).registerInputStreamSupplier(photo, () -> new InputStream()
        {
            // The first four reads each return a byte, and every read after that throws.
            private int mLeft = 4;

            @Override
            public int read() throws IOException
            {
                if (mLeft-- > 0)
                {
                    return 'x';
                }
                throw new IOException("connection lost");
            }
        });
        // A read failure partway gives null instead of an attachment holding the first four bytes.
        assertNull(IMProvider.addAttachmentForDraft(mContext, photo, "photo.png", "image/png", "447700900123@mms.example.com"));
    }

    @Test
    public void fileTransferWithoutOfferFailsAndRejectionIsStored()
    {
        long accepted = insertItem("bob@example.com", 4);
        IMProvider.addEmptyFileTransfer(mResolver, "notes.txt", 10, "text/plain", accepted);
        long rejected = insertItem("bob@example.com", 4);
        IMProvider.addEmptyFileTransfer(mResolver, "notes2.txt", 10, "text/plain", rejected);
        // A new empty transfer starts with file_status 0.
        assertEquals(0, fileStatus(accepted));

        // No offer is cached for the item (the connection that brought it is gone), so accepting fails.
        assertEquals(ChatConnectionResult.ERROR_FILE_TRANSFER, IMFileTransferHelper.acceptFileTransfer(mContext, accepted));
        // A failed accept leaves file_status at 4, and the rejection below stores 5.
        assertEquals(4, fileStatus(accepted));

        IMFileTransferHelper.rejectFileTransfer(mContext, rejected);
        assertEquals(5, fileStatus(rejected));
    }
}
