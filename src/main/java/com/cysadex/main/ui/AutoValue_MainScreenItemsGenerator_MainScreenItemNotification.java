/*
 * Makes MainScreenItemNotification parcelable. Each nullable field is written as a marker int, 0
 * when present or 1 when null, followed by the value only when present. The creator reads in the
 * same order and treats any non-zero marker as null.
 */
package com.cysadex.main.ui;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

final class AutoValue_MainScreenItemsGenerator_MainScreenItemNotification extends $AutoValue_MainScreenItemsGenerator_MainScreenItemNotification {
    public static final Parcelable.Creator<AutoValue_MainScreenItemsGenerator_MainScreenItemNotification> CREATOR = new Parcelable.Creator<AutoValue_MainScreenItemsGenerator_MainScreenItemNotification>() {
        @Override
        public AutoValue_MainScreenItemsGenerator_MainScreenItemNotification createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, which keeps each marker read just before its
            // value. Example: text null, text color 7, background null is written as 1, 0, 7, 1
            // and read back as null, 7, null.
            return new AutoValue_MainScreenItemsGenerator_MainScreenItemNotification(
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? Integer.valueOf(in.readInt()) : null,
                    in.readInt() == 0 ? Integer.valueOf(in.readInt()) : null);}

        @Override
        public AutoValue_MainScreenItemsGenerator_MainScreenItemNotification[] newArray(int size) {
            return new AutoValue_MainScreenItemsGenerator_MainScreenItemNotification[size];
        }
    };

    AutoValue_MainScreenItemsGenerator_MainScreenItemNotification(
            @Nullable String text,
            @Nullable Integer textColorId,
            @Nullable Integer backgroundColorId) {
        super(text, textColorId, backgroundColorId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (text() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(text());
        }
        if (textColorId() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeInt(textColorId());
        }
        if (backgroundColorId() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeInt(backgroundColorId());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
