package com.cysadex.im.mms;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

/**
 * The thumbnails of MMS attachments already drawn, by attachment URI, so list rows do not decode
 * them again. It holds up to an eighth of the memory the app may use.
 */
public class MmsImageCache {
    private final LruCache<Uri, Bitmap> mCache;

    public MmsImageCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<Uri, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(Uri key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap getBitmap(Uri uri) {
        return (uri == null) ? null : mCache.get(uri);
    }

    public void addBitmap(Uri uri, Bitmap bitmap) {
        if (uri != null && bitmap != null) {
            mCache.put(uri, bitmap);
        }
    }
}
