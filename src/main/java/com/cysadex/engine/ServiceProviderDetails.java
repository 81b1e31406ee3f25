package com.cysadex.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A service provider offered for selection: its display name and its CDAP ID.
 */
public class ServiceProviderDetails implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String mName;
    private final String mId;

    public ServiceProviderDetails(String name, String id)
    {
        mName = name;
        mId = id;
    }

    public String getName()
    {
        return mName;
    }

    public String getId()
    {
        return mId;
    }

    /**
     * Returns the sorted names, keys of the map, that start with the given prefix, ignoring case.
     * An empty prefix gives every name.
     */
    public static List<String> getPrefixMatches(String prefix,
                                                Map<String, ServiceProviderDetails> providers)
    {
        String lowerPrefix = prefix.toLowerCase(Locale.getDefault());
        List<String> matches = new ArrayList<String>();
        for (String name : providers.keySet())
        {
            if (name.toLowerCase(Locale.getDefault()).startsWith(lowerPrefix))
            {
                matches.add(name);
            }
        }
        Collections.sort(matches, String.CASE_INSENSITIVE_ORDER);
        return matches;
    }
}
