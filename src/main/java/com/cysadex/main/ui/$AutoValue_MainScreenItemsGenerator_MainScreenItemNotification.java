/*
 * Holds a notification for a main-screen item: optional text plus optional text and background
 * color resource ids. Instances are made through the nested Builder, whose build() creates the
 * parcelable subclass, and toBuilder() copies an existing instance back into a Builder for
 * changes. equals and hashCode treat two null fields as matching.
 */
package com.cysadex.main.ui;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;

abstract class $AutoValue_MainScreenItemsGenerator_MainScreenItemNotification extends MainScreenItemsGenerator.MainScreenItemNotification {
    
    private final String text;
    /**
     * Boxed Integer rather than int, so that "no color" is a null distinct from every resource id
     * value.
     */
    private final Integer textColorId;
    private final Integer backgroundColorId;

    /**
     * No null checks, because every field is optional and stored as given.
     */
    $AutoValue_MainScreenItemsGenerator_MainScreenItemNotification(
            @Nullable String text,
            @ColorRes @Nullable Integer textColorId,
            @ColorRes @Nullable Integer backgroundColorId) {
        this.text = text;
        this.textColorId = textColorId;
        this.backgroundColorId = backgroundColorId;
    }

    @Nullable
    @Override
    public String text() {
        return text;
    }

    @ColorRes
    @Nullable
    @Override
    public Integer textColorId() {
        return textColorId;
    }

    @ColorRes
    @Nullable
    @Override
    public Integer backgroundColorId() {
        return backgroundColorId;
    }

    @Override
    public String toString() {
        return "MainScreenItemNotification{"
                + "text=" + text + ", "
                + "textColorId=" + textColorId + ", "
                + "backgroundColorId=" + backgroundColorId
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof MainScreenItemsGenerator.MainScreenItemNotification) {
            MainScreenItemsGenerator.MainScreenItemNotification that = (MainScreenItemsGenerator.MainScreenItemNotification) o;
            // Each field matches when both sides are null, or both are non-null and equal; a null
            // on only one side makes the objects unequal.
            return (this.text == null ? that.text() == null : this.text.equals(that.text()))
                    && (this.textColorId == null ? that.textColorId() == null : this.textColorId.equals(that.textColorId()))
                    && (this.backgroundColorId == null ? that.backgroundColorId() == null : this.backgroundColorId.equals(that.backgroundColorId()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same multiply-then-XOR folding as the item class, with null contributing 0, so an
        // instance whose three fields are all null hashes to 1000003 cubed, wrapped to 32 bits.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (text == null) ? 0 : text.hashCode();
        h$ *= 1000003;
        h$ ^= (textColorId == null) ? 0 : textColorId.hashCode();
        h$ *= 1000003;
        h$ ^= (backgroundColorId == null) ? 0 : backgroundColorId.hashCode();
        return h$;
    }

    /**
     * Returns a new Builder preloaded with this instance's three values; changes to that builder
     * leave this instance untouched.
     */
    @Override
    public MainScreenItemsGenerator.MainScreenItemNotification.Builder toBuilder() {
        return new $AutoValue_MainScreenItemsGenerator_MainScreenItemNotification.Builder(this);
    }

    /**
     * Mutable staging area whose setters return the same builder for chaining; fields never set
     * stay null, so build() with no setter calls yields a notification with all fields null.
     */
    static final class Builder extends MainScreenItemsGenerator.MainScreenItemNotification.Builder {
        private String text;
        private Integer textColorId;
        private Integer backgroundColorId;
        Builder() {
        }
        /**
         * Reads through the source's accessors, so any MainScreenItemNotification implementation
         * can seed a builder.
         */
        private Builder(MainScreenItemsGenerator.MainScreenItemNotification source) {
            this.text = source.text();
            this.textColorId = source.textColorId();
            this.backgroundColorId = source.backgroundColorId();
        }
        @Override
        public MainScreenItemsGenerator.MainScreenItemNotification.Builder text(String text) {
            this.text = text;
            return this;
        }
        @Override
        public MainScreenItemsGenerator.MainScreenItemNotification.Builder textColorId(@ColorRes Integer textColorId) {
            this.textColorId = textColorId;
            return this;
        }
        @Override
        public MainScreenItemsGenerator.MainScreenItemNotification.Builder backgroundColorId(@ColorRes Integer backgroundColorId) {
            this.backgroundColorId = backgroundColorId;
            return this;
        }
        @Override
        public MainScreenItemsGenerator.MainScreenItemNotification build() {
            // Each call creates a new instance from the current fields, so one builder can produce
            // several independent notifications.
            return new AutoValue_MainScreenItemsGenerator_MainScreenItemNotification(
                    this.text,
                    this.textColorId,
                    this.backgroundColorId);
        }
    }

}
