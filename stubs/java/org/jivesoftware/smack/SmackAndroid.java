// Stand-in for the Smack 3 fork's SmackAndroid: remembers the application context the library runs in.
package org.jivesoftware.smack;

import android.content.Context;

public final class SmackAndroid {
    private static SmackAndroid sInstance;
    private final Context mContext;

    private SmackAndroid(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized SmackAndroid init(Context context) {
        if (sInstance == null) {
            sInstance = new SmackAndroid(context);
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }
}
