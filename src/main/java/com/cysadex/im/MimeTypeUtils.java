package com.cysadex.im;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps file extensions to MIME types: the platform's table first, then the media types that
 * attachments use, for platforms whose table lacks them.
 */
public class MimeTypeUtils {
    private static final Map<String, String> MEDIA_TYPES = new HashMap<>();

    static {
        MEDIA_TYPES.put("jpg", "image/jpeg");
        MEDIA_TYPES.put("jpeg", "image/jpeg");
        MEDIA_TYPES.put("png", "image/png");
        MEDIA_TYPES.put("gif", "image/gif");
        MEDIA_TYPES.put("bmp", "image/bmp");
        MEDIA_TYPES.put("mp4", "video/mp4");
        MEDIA_TYPES.put("3gp", "video/3gpp");
        MEDIA_TYPES.put("amr", "audio/amr");
        MEDIA_TYPES.put("mp3", "audio/mpeg");
        MEDIA_TYPES.put("m4a", "audio/mp4");
        MEDIA_TYPES.put("aac", "audio/aac");
        MEDIA_TYPES.put("wav", "audio/x-wav");
        MEDIA_TYPES.put("ogg", "audio/ogg");
        MEDIA_TYPES.put("vcf", "text/x-vcard");
        MEDIA_TYPES.put("txt", "text/plain");
    }

    private MimeTypeUtils() {
    }

    /**
     * @param extension the extension, without its dot, in lower case
     * @return its MIME type, or null when it is unknown
     */
    public static String getMimeTypeFromExtension(String extension) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return (mimeType != null) ? mimeType : MEDIA_TYPES.get(extension);
    }
}
