package com.cysadex.common.frontend;

import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import com.cysadex.log.Logger;

import java.text.Collator;

/**
 * Provides a mapping of letters to positions in a list by
 * binary-searching the list looking for the first entry starting with that
 * letter.
 *
 * The data (e.g. a cursor) is accessed indirectly via the {@link InitialChecker}
 * interface. The position of an initial is found by gradually narrowing down the region of
 * the data to examine.
 */
public class ArrayAlphabetIndexer implements SectionIndexer {
    private static final Logger sLog = new Logger(ArrayAlphabetIndexer.class);
    protected final InitialChecker mInitialChecker;
    protected final CharSequence mAlphabet;

    /**
     * When this Map contains a key-value pair the value represents the cached position
     * for the <b>start</b> of the section represented by the key.  If the key is not
     * present, the list has not been searched for that value yet.  Call
     * {@link #dataUpdated()} to clear all cached locations (e.g. if the data is updated.)
     */
    private final SparseIntArray mAlphaMap;
    /**
     * PRIMARY strength ignores case and accents, so "a", "A" and "á" all match section "A".
     */
    private final Collator mCollator;
    private final int mAlphabetLength;
    private final String[] mAlphabetArray;

    /**
     * Constructs the indexer.
     * @param initialChecker gives access to the data being indexed
     * @param alphabet A string containing the section letters.
     */
    public ArrayAlphabetIndexer(final InitialChecker initialChecker, CharSequence alphabet) {
        mInitialChecker = initialChecker;
        mAlphabet = alphabet;
        mAlphabetLength = mAlphabet.length();
        mAlphabetArray = new String[mAlphabetLength];
        for (int i = 0; i < mAlphabetLength; i++) {
            mAlphabetArray[i] = Character.toString(mAlphabet.charAt(i));
        }
        // Keyed by the section letter's char value.
        mAlphaMap = new SparseIntArray(mAlphabetLength);
        mCollator = Collator.getInstance();
        mCollator.setStrength(Collator.PRIMARY);
    }

    @Override
    public Object[] getSections() {
        return mAlphabetArray;
    }

    /**
     * Call this when data has changed.  This clears the cache of bookmarks for positions
     * in the alphabet.
     */
    public void dataUpdated() {
        mAlphaMap.clear();
    }

    /**
     * Compare the first letter of an initial with a section letter, taking into account
     * the current locale.  An empty initial is compared as a single space.
     *
     * @param initial the initial (string) to compare
     * @param sectionLetter the alphabet letter to compare against
     * @return as per {@link java.text.Collator#compare(String, String)}
     */
    protected int compare(String initial, String sectionLetter) {
        String compareWith;
        // A null initial is not handled here; getPositionForSection skips nulls before calling
        // this.
        if (initial.length() == 0) {
            compareWith = " ";
        } else {
            compareWith = initial.substring(0, 1);
        }
        return mCollator.compare(compareWith, sectionLetter);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        final SparseIntArray alphaMap = mAlphaMap;
        InitialChecker initialChecker = mInitialChecker;

        if (initialChecker == null || mAlphabet == null) {
            return 0;
        }

        // The first section always starts at position 0, so no search is needed.
        if (sectionIndex <= 0) {
            return 0;
        }

        // Indexes past the end are clamped to the last letter.
        if (sectionIndex >= mAlphabetLength) {
            sectionIndex = mAlphabetLength - 1;
        }

        char letterToFind = mAlphabet.charAt(sectionIndex);
        // MIN_VALUE marks a letter as not cached, since real positions are never negative.
        int savedPosition = alphaMap.get(letterToFind, Integer.MIN_VALUE);
        if (savedPosition != Integer.MIN_VALUE) {
            return savedPosition;
        }

        int stringCount = initialChecker.getCount();

        String sectionLetter = Character.toString(letterToFind);

        // The list is sorted in alphabet order, so the previous letter's cached start is a lower
        // bound for this one.
        int startPos = 0;
        if (sectionIndex > 0) {
            char previousLetter = mAlphabet.charAt(sectionIndex - 1);
            int prevLetterPos = alphaMap.get(previousLetter, Integer.MIN_VALUE);
            if (prevLetterPos != Integer.MIN_VALUE) {
                startPos = Math.abs(prevLetterPos);
            }
        }

        // Search between the previous section's cached position (if any) and the end of
        // the list for the first initial matching the section letter.  Positions with no
        // initial are stepped over backwards.
        int minPos = startPos;
        int maxPos = stringCount;

        // This is a binary search for the first matching entry. On a match it keeps narrowing
        // downwards. For example, with initials [A,A,B,C] and "B", it probes 2 (match, max=2),
        // then 1 (A<B, min=2), and returns 2.
        int searchPos = (minPos + maxPos) / 2;
        while (searchPos < maxPos) {
            String initial = initialChecker.getInitialForPosition(searchPos);
            if (initial != null) {
                int comparison = compare(initial, sectionLetter);
                if (comparison == 0) {
                    if (minPos == searchPos) {
                        break;
                    } else {
                        maxPos = searchPos;
                    }
                } else if (comparison < 0) {
                    minPos = searchPos + 1;
                    // Every entry sorts before the letter, so the result is the list size.
                    if (minPos >= stringCount) {
                        searchPos = stringCount;
                        break;
                    }
                } else {
                    maxPos = searchPos;
                }
            } else {
                // A position with no initial is stepped back over. Reaching position 0 ends the
                // search there.
                if (searchPos == 0) {
                    break;
                }
                searchPos--;
                continue;
            }
            searchPos = (minPos + maxPos) / 2;
        }

        // A "not found" result, which is the list size or a position that does not match, is
        // cached as well. It stays cached until dataUpdated().
        alphaMap.put(letterToFind, searchPos);
        return searchPos;
    }

    @Override
    public int getSectionForPosition(int position) {
        try {
            String initial = mInitialChecker.getInitialForPosition(position);
            if (initial == null) {
                return 0;
            }
            for (int i = 0; i < mAlphabetLength; i++) {
                String sectionLetter = Character.toString(mAlphabet.charAt(i));
                if (compare(initial, sectionLetter) == 0) {
                    return i;
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            // The list data may be out of sync with the underlying data.  Don't let the
            // fast scroller crash the activity; return a default section instead.
            sLog.w("Hit exception getting section", ex);
        }
        // Also returned when no section letter matches the initial.
        return 0;
    }

    public interface InitialChecker {
        /**
         * Used to communicate locations of data (e.g starting letter or text) with the
         * ArrayAlphabetIndexer.
         *
         * @return the number of items that this object has available
         */
        int getCount();

        /**
         * Get the initial of the element at the given position.
         */
        String getInitialForPosition(int position);
    }
}
