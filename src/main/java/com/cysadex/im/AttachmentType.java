/*
 * Sorts attachments by their MIME type and works out the MIME type of a Uri. fromMimeType looks
 * only at the top-level prefix. mimeTypeFromUri tries several sources in order and stops at the
 * first one that gives a non-null answer: the ContentResolver's type, the MediaStore MIME_TYPE
 * column, the file extension, the caller's default, and finally "application/octet-stream".
 */
package com.cysadex.im;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.cysadex.common.ManagedCursor;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.util.Locale;

/**
 * Kind of attachment, derived from its MIME type.
 */
public enum AttachmentType {
    IMAGE,
    VIDEO,
    AUDIO,
    UNKNOWN, 
    NONE;
    
    private static final Logger sLog = new Logger(AttachmentType.class);
    
    public static AttachmentType fromMimeType(String mimeType) {
        
        // NONE is kept only for a null input. For example, "image/png" gives IMAGE and
        // "text/plain" gives UNKNOWN; the prefix match is case-sensitive, so "IMAGE/png" also
        // gives UNKNOWN.
        AttachmentType type = NONE;
        
        if (mimeType != null) {
            if (mimeType.startsWith("video/")) {
                type = VIDEO;
                
            } else if (mimeType.startsWith("audio/")) {
                type = AUDIO;
                
            } else if (mimeType.startsWith("image/")) {
                type = IMAGE;
                
            } else {
                type = UNKNOWN;
            }
        }
        
        return type;
    }

    /**
     * Returns the MIME type of a Uri.  If the MIME type cannot be determined,
     * "application/octet-stream" will be returned.
     */
    public static String mimeTypeFromUri(Context context, Uri uri) {
        // With a null default, a Uri that cannot be resolved ends at "application/octet-stream".
        return mimeTypeFromUri(context, uri, null);
    }
    
    public static String mimeTypeFromUri(Context context, Uri uri, String defaultMimeType) {
        ContentResolver resolver = context.getContentResolver();
        String mimeType = resolver.getType(uri);
        
        if (mimeType == null) {
            Cursor cursor = null;
    
            try {
                cursor = ManagedCursor.query(resolver, uri, new String[] {
                        MediaStore.Images.ImageColumns.MIME_TYPE
                });
    
                if (cursor != null && cursor.moveToFirst()) {
                    mimeType = cursor.getString(0);
                }
                
            } catch (Exception e) {
                // A failed query is logged and ignored, so the extension lookup still runs.
                sLog.w("Failed to get MIME type ", e);
                
            } finally {
                // The cursor is closed on every path, including when the query threw or returned
                // null.
                CloseableUtils.safeClose(cursor);
            }
        }
        
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // Lowercasing with Locale.US makes "PHOTO.JPG" look up "jpg" whatever the device
            // locale is.
            mimeType = MimeTypeUtils.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        }
        
        if (mimeType == null) {
            mimeType = defaultMimeType;
        }
        
        if (mimeType == null) {
            sLog.w("Unable to get mime type for uri: ", uri);
            mimeType = "application/octet-stream";
        }

        return mimeType;
    }
}
