/*
 * Loads the IM chats list cursor off the main thread as a CursorLoader with a fixed URI,
 * projection, selection and sort order. loadInBackground runs the parent's query and wraps the
 * result in a ManagedCursor before it is delivered. The other lifecycle hooks only log their name
 * and then delegate to the parent unchanged.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.cysadex.common.ManagedCursor;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.log.Logger;

/**
 * Asynchronous cursor loader for the IM chats list.  Logs its lifecycle and wraps each loaded
 * cursor in a {@link ManagedCursor}.
 */
public class IMChatsCursorLoader extends CursorLoader
{
    private static final Logger sLog = new Logger(IMChatsCursorLoader.class);
    protected final IMSystem mIMSystem;

    public IMChatsCursorLoader(Context context, Uri uri,
                               String[] projection, String selection,
                               String[] selectionArgs, String sortOrder)
    {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        mIMSystem = IMSystemHolder.getIMSystem(context);
    }

    @Override
    public Cursor loadInBackground()
    {
        sLog.d("loadInBackground");
        // The parent performs the query in the background, and only its result is wrapped, so
        // projection and selection behave as in a plain CursorLoader.
        return ManagedCursor.wrap(super.loadInBackground());
    }

    @Override
    public void reset()
    {
        sLog.d("reset");
        super.reset();
    }

    @Override
    public void onForceLoad()
    {
        sLog.d("onForceLoad");
        super.onForceLoad();
    }

    @Override
    public void onStartLoading()
    {
        sLog.d("onStartLoading");
        super.onStartLoading();
    }

    @Override
    public void onStopLoading()
    {
        sLog.d("onStopLoading");
        super.onStopLoading();
    }

    @Override
    public void onReset()
    {
        sLog.d("onReset");
        super.onReset();
    }
}
