/*
 * Holds the immutable values of one main-screen item: an id string, title and icon resource ids, a
 * TabEnum and a list of notifications. The constructor rejects null for the three reference
 * values, so the accessors, equals and hashCode can use them without null checks. The concrete
 * parcelable subclass passes its values up through this constructor.
 */
package com.cysadex.main.ui;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.cysadex.global.frontend.TabEnum;

import java.util.List;

abstract class $AutoValue_MainScreenItemsGenerator_MainScreenItem extends MainScreenItemsGenerator.MainScreenItem {
    
    private final String itemId;
    private final int titleResId;
    private final int iconResId;
    private final TabEnum tabEnum;
    /**
     * Stored exactly as passed, with no copy, so later changes the caller makes to that list show
     * through notifications() and alter equals and hashCode results.
     */
    private final List<MainScreenItemsGenerator.MainScreenItemNotification> notifications;

    $AutoValue_MainScreenItemsGenerator_MainScreenItem(
            String itemId,
            int titleResId,
            int iconResId,
            TabEnum tabEnum,
            List<MainScreenItemsGenerator.MainScreenItemNotification> notifications) {
        // A null here fails at once with a NullPointerException naming the field; the two int
        // resource ids are not checked, so zero or any other int is accepted.
        if (itemId == null) {
            throw new NullPointerException("Null itemId");
        }
        this.itemId = itemId;
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        if (tabEnum == null) {
            throw new NullPointerException("Null tabEnum");
        }
        this.tabEnum = tabEnum;
        if (notifications == null) {
            throw new NullPointerException("Null notifications");
        }
        this.notifications = notifications;
    }

    @Override
    public String itemId() {
        return itemId;
    }

    @StringRes
    @Override
    public int titleResId() {
        return titleResId;
    }

    @DrawableRes
    @Override
    public int iconResId() {
        return iconResId;
    }

    @Override
    public TabEnum tabEnum() {
        return tabEnum;
    }

    @Override
    public List<MainScreenItemsGenerator.MainScreenItemNotification> notifications() {
        return notifications;
    }

    @Override
    public String toString() {
        return "MainScreenItem{"
                + "itemId=" + itemId + ", "
                + "titleResId=" + titleResId + ", "
                + "iconResId=" + iconResId + ", "
                + "tabEnum=" + tabEnum + ", "
                + "notifications=" + notifications
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares against any MainScreenItem through its accessors, so another implementation
        // with equal values also counts as equal; resource ids compare by value, reference fields
        // by equals.
        if (o instanceof MainScreenItemsGenerator.MainScreenItem) {
            MainScreenItemsGenerator.MainScreenItem that = (MainScreenItemsGenerator.MainScreenItem) o;
            return this.itemId.equals(that.itemId())
                    && this.titleResId == that.titleResId()
                    && this.iconResId == that.iconResId()
                    && this.tabEnum.equals(that.tabEnum())
                    && this.notifications.equals(that.notifications());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds fields in the same order equals compares them: multiply by 1000003, then XOR the
        // field's hash; after the first step an itemId hashing to 5 gives 1 * 1000003 ^ 5 =
        // 1000006.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= itemId.hashCode();
        h$ *= 1000003;
        h$ ^= titleResId;
        h$ *= 1000003;
        h$ ^= iconResId;
        h$ *= 1000003;
        h$ ^= tabEnum.hashCode();
        h$ *= 1000003;
        h$ ^= notifications.hashCode();
        return h$;
    }

}
