/*
 * Parses a dotted version string into integer parts once, in the constructor. Ordering, equality
 * and hashing all use those parts, while toString returns the trimmed text. Non-numeric parts
 * count as 0 and trailing zeros are dropped, so versions that compare equal share the same parts.
 */
package com.cysadex.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A CommPortal API version such as "9.1.10.06", compared part by part as numbers. Missing parts
 * count as 0, so "9.1" equals "9.1.0" and is lower than "9.1.10".
 */
public class CommPortalVersion implements Comparable<CommPortalVersion>
{
    private final String mVersion;
    private final int[] mParts;

    public CommPortalVersion(String version)
    {
        // Null becomes the empty string. That splits into one empty part, which parses as 0 and is
        // then dropped, leaving no parts.
        mVersion = (version == null) ? "" : version.trim();

        List<Integer> parts = new ArrayList<Integer>();
        for (String part : mVersion.split("\\."))
        {
            try
            {
                parts.add(Integer.parseInt(part.trim()));
            }
            catch (NumberFormatException e)
            {
                // For example, '9.1.beta' gives the parts 9, 1 and 0, which then shorten to 9 and
                // 1.
                parts.add(0);
            }
        }

        // Trailing zero parts make no difference to the order, so drop them for equals/hashCode.
        int length = parts.size();
        while (length > 0 && parts.get(length - 1) == 0)
        {
            length--;
        }
        mParts = new int[length];
        for (int i = 0; i < length; i++)
        {
            mParts[i] = parts.get(i);
        }
    }

    @Override
    public int compareTo(CommPortalVersion other)
    {
        // For '9.1' against '9.1.10', index 2 compares a missing 0 with 10, so the result is -1.
        int length = Math.max(mParts.length, other.mParts.length);
        for (int i = 0; i < length; i++)
        {
            int mine = (i < mParts.length) ? mParts[i] : 0;
            int theirs = (i < other.mParts.length) ? other.mParts[i] : 0;
            if (mine != theirs)
            {
                // Returns -1 or 1 instead of mine - theirs, which could overflow for very large
                // parts.
                return (mine < theirs) ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof CommPortalVersion) &&
               Arrays.equals(mParts, ((CommPortalVersion) other).mParts);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(mParts);
    }

    @Override
    public String toString()
    {
        return mVersion;
    }
}
