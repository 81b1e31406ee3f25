/*
 * Shows the final question, a free-text comment box, with its question number and total appended
 * to the layout's label text. The comment box hides the activity's submit button while it has
 * focus and shows it again when focus leaves. Both the keyboard's Done action and the back key,
 * through RatingCommentEditText's listener, clear focus and so bring the button back.
 */
package com.cysadex.rating.frontend;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

public class RatingCommentFragment extends Fragment
{
    // logger
    private static final Logger sLog = new Logger(RatingCommentFragment.class);

    /**
     * Set only by newInstance. initView calls toString on both fields, so they must be non-null
     * before the view is created.
     */
    private Integer mQuestionNumber;
    private Integer mTotalNumber;

    public static RatingCommentFragment newInstance(Integer questionNumber, Integer totalNumber)
    {
        RatingCommentFragment fragment = new RatingCommentFragment();
        fragment.mQuestionNumber = questionNumber;
        fragment.mTotalNumber = totalNumber;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.rating_comment_fragment, container, false);
        initView(view);
        return view;
    }

    private void initView(View view)
    {
        TextView numberText = (TextView) view.findViewById(R.id.ratingCommentNumberText);
        TextView totalNumberText = (TextView) view.findViewById(R.id.ratingCommentNumberTotalText);

        // Set the number text
        String numberString = numberText.getText() + mQuestionNumber.toString();
        // The layout's label acts as a prefix, so a label "Q" with number 6 becomes "Q6".
        numberText.setText(numberString);

        // Set the total text
        String totalNumberString = totalNumberText.getText() + mTotalNumber.toString();
        totalNumberText.setText(totalNumberString);

        // The cast requires the layout to use RatingCommentEditText for this id, since the back
        // listener below is set on it.
        RatingCommentEditText commentEditText = (RatingCommentEditText) view.findViewById(R.id.ratingCommentTextBox);

        // Set the keyboard handling
        commentEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // The button is found through the root view because it belongs to the activity's layout,
        // not to this fragment's.
        commentEditText.setOnFocusChangeListener((v, hasFocus) -> {
            // Code to manage submit button on focus changing
            Button ratingSubmitButton = (Button) v.getRootView().findViewById(R.id.rating_submit_button);

            if (hasFocus)
            {
                sLog.d("Focusing on edittext");
                ratingSubmitButton.setVisibility(View.GONE);
            }
            else
            {
                sLog.d("Focusing away from edittext");
                ratingSubmitButton.setVisibility(View.VISIBLE);
            }
        });
        commentEditText.setOnEditorActionListener((v, actionId, event) -> {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Only Done is consumed by returning true; other actions return false and get default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                // Clearing focus fires the focus listener above, which makes the submit button
                // visible again.
                v.clearFocus();
                return true;
            }
            return false;
        });
        // Back clears focus in the same way, and the edit text still passes the key on to super so
        // the keyboard closes as well.
        commentEditText.setOnEditTextImeBackListener(View::clearFocus);
    }
}
