/*
 * Makes MainScreenItem parcelable so items can travel through Android Parcel-based channels.
 * writeToParcel and CREATOR must keep the same field order: id, title id, icon id, tab name,
 * notifications list.
 */
package com.cysadex.main.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.cysadex.global.frontend.TabEnum;

import java.util.List;

final class AutoValue_MainScreenItemsGenerator_MainScreenItem extends $AutoValue_MainScreenItemsGenerator_MainScreenItem {
    /**
     * Reads fields in the exact order writeToParcel wrote them; Enum.valueOf throws if the stored
     * name matches no TabEnum constant, and the list is read with MainScreenItem's class loader.
     */
    public static final Parcelable.Creator<AutoValue_MainScreenItemsGenerator_MainScreenItem> CREATOR = new Parcelable.Creator<AutoValue_MainScreenItemsGenerator_MainScreenItem>() {
        @Override
        public AutoValue_MainScreenItemsGenerator_MainScreenItem createFromParcel(Parcel in) {
            return new AutoValue_MainScreenItemsGenerator_MainScreenItem(
                    in.readString(),
                    in.readInt(),
                    in.readInt(),
                    Enum.valueOf(TabEnum.class, in.readString()),
                    in.readArrayList(MainScreenItemsGenerator.MainScreenItem.class.getClassLoader()));}

        @Override
        public AutoValue_MainScreenItemsGenerator_MainScreenItem[] newArray(int size) {
            return new AutoValue_MainScreenItemsGenerator_MainScreenItem[size];
        }
    };

    AutoValue_MainScreenItemsGenerator_MainScreenItem(
            String itemId,
            int titleResId,
            int iconResId,
            TabEnum tabEnum,
            List<MainScreenItemsGenerator.MainScreenItemNotification> notifications) {
        super(itemId, titleResId, iconResId, tabEnum, notifications);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemId());
        dest.writeInt(titleResId());
        dest.writeInt(iconResId());
        // Written by name, not ordinal, so reordering TabEnum constants keeps decoding intact
        // while renaming one breaks it.
        dest.writeString(tabEnum().name());
        // Each notification is written in its own Parcelable form and read back by the creator's
        // readArrayList.
        dest.writeList(notifications());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
