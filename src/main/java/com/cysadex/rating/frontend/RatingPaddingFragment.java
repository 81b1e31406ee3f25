package com.cysadex.rating.frontend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cysadex.cp.Gamma.R;

/**
 * In order to prevent the FAB from covering up the end of the list, a blank fragment needs to be inserted
 * at the end of the list which is roughly the same height of the FAB.
 */

public class RatingPaddingFragment extends Fragment
{
    /**
     * Holds no state, so a plain constructor call is enough.
     */
    public static RatingPaddingFragment newInstance()
    {
        return new RatingPaddingFragment();
    }

    /**
     * Only provides blank height; establishFragments adds it last so it stays at the end of the
     * list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment.
        return inflater.inflate(R.layout.rating_padding_fragment, container, false);
    }
}
