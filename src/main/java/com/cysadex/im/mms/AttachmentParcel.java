package com.cysadex.im.mms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An attachment handed between screens: its URI, MIME type and file name.
 */
public class AttachmentParcel implements Parcelable {
    private final String mUri;
    private final String mMimeType;
    private final String mFileName;

    public AttachmentParcel(String uri, String mimeType, String fileName) {
        mUri = uri;
        mMimeType = mimeType;
        mFileName = fileName;
    }

    public String getUri() {
        return mUri;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getFileName() {
        return mFileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUri);
        out.writeString(mMimeType);
        out.writeString(mFileName);
    }

    public static final Parcelable.Creator<AttachmentParcel> CREATOR = new Parcelable.Creator<AttachmentParcel>() {
        @Override
        public AttachmentParcel createFromParcel(Parcel in) {
            return new AttachmentParcel(in.readString(), in.readString(), in.readString());
        }

        @Override
        public AttachmentParcel[] newArray(int size) {
            return new AttachmentParcel[size];
        }
    };
}
