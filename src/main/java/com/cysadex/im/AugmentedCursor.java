package com.cysadex.im;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * A CursorWrapper that allows a client to associate a data value (of type
 * {@link T}) with a String field in each row that is the result of querying
 * the wrapped {@link Cursor}.
 * 
 * Call {@link #putAugment(int, Map)} with the column and a Map keyed with the
 * String values in the column, in order to associate those keys with data
 * values. Then use {@link #getAugment(int)}, with the column index, to return
 * the associated data for the current row of the cursor. 
 */
public class AugmentedCursor<T> extends CursorWrapper {
    private final Map<Integer, Map<String, T>> mAugments = new HashMap<Integer, Map<String, T>>();
    /**
     * -1 means there is no default lookup column, and getDefaultAugment then returns null.
     */
    private int mDefaultLookupColumn = -1;

    /**
     * Create a CursorWrapper with no augments. You must next call
     * {@link #putAugment(int, Map)} to be able to use {@link #getAugment(int)}
     * or {@link #getDefaultAugment()}
     * 
     * @param cursor
     *            The wrapped cursor.
     */
    public AugmentedCursor(Cursor cursor) {      
        super(cursor);
    }
   
    /**
     * Create a Cursor Wrapper with a single associated augmented map, which is
     * accessed using {@link #getDefaultAugment()} as well as
     * {@link #getAugment(int)} for the specified column.
     * 
     * @param cursor
     *            The wrapped cursor
     * @param column
     *            The column in the Cursor that is used to look up the augment.
     * @param augment
     *            The key-data augment, where the keys are the things in the
     *            specified column returned by the wrapped cursor.
     */
    public AugmentedCursor(Cursor cursor, int column, Map<String, T> augment) {
        super(cursor);
        // The default column is only set by this constructor, so getDefaultAugment works only for
        // cursors built this way.
        mDefaultLookupColumn = column;
        putAugment(column, augment);
    }
    
    /**
     * Adds a new augment to this Cursor Wrapper, based on the field in the
     * specified column of the wrapped cursor.
     * 
     * @param column
     *            The column in the wrapped cursor that is used to look up the
     *            augment.
     * @param augment
     *            The key-data augment, where the keys are the things in the
     *            specified column returned by the wrapped cursor.
     */
    public void putAugment(int column, Map<String, T> augment) {
        // Replaces any augment already held for this column. The caller's map is stored itself, so
        // later changes to it show through.
        mAugments.put(column, augment);
    }
    
    /**
     * Get the augment for specified column in the wrapped cursor.
     * 
     * The augment is looked up by the field's value in the wrapped cursor, so
     * the column must have been queried by the {@link Cursor} used for the
     * wrapped cursor.
     * 
     * @param column
     *            The column index to return as an augment.
     * @return The augment associated with the current row at the specified
     *         column, or null if not found.
     */
    public T getAugment(int column) {
        String value = getString(column);
        // putAugment must have been called for this column first. Otherwise the outer lookup gives
        // null and this throws NullPointerException. A value with no entry in the map gives null.
        return mAugments.get(column).get(value);
    }
    
    /* Get the default augment associated when the Wrapper was created with a
    *  default lookup column.
    *
    * @return The default augment for the row currently under the cursor, or
    *         null if there is no default lookup column.
    */
    public T getDefaultAugment() {
        return mDefaultLookupColumn < 0 ? null : getAugment(mDefaultLookupColumn);
    }
}
