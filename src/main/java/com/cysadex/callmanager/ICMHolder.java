package com.cysadex.callmanager;

/**
 * Holds the call manager configuration last fetched from the server, so that it can be edited
 * and sent back.
 */
public class ICMHolder
{
    private static final ICMHolder sInstance = new ICMHolder();

    private SimpleICM mIcm;

    public static ICMHolder getInstance()
    {
        return sInstance;
    }

    public synchronized void hold(SimpleICM icm)
    {
        mIcm = icm;
    }

    public synchronized SimpleICM get()
    {
        return mIcm;
    }
}
