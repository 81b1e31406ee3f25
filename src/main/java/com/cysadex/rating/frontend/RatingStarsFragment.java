package com.cysadex.rating.frontend;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.lang.reflect.Field;

public class RatingStarsFragment extends Fragment
{
    private static final Logger sLog = new Logger(RatingStarsFragment.class);

    // text to appear on screen
    private RatingFragmentManager.RatingQuestion mText;
    // references to the two numbers at the start of the question
    private Integer mQuestionNumber, mTotalNumber;
    private RatingResponseHandler mRatingHandler;

    private static final String ARG_QUESTION = "ratingQuestion";
    private static final String ARG_QUESTION_NUMBER = "questionNumber";
    private static final String ARG_QUESTION_TOTAL = "questionTotal";

    // make this an instance of this fragment and pass in the text question to appear on screen
    public static RatingStarsFragment newInstance(RatingFragmentManager.RatingQuestion ratingQuestion,
                                                  Integer questionNumber, Integer questionTotal, RatingResponseHandler ratingHandler)
    {
        // These values are set here before onCreateView; the question and numbers are also kept
        // in the arguments so they survive recreation. The number fields are dereferenced in initView.
        RatingStarsFragment fragment = new RatingStarsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_QUESTION, ratingQuestion);
        args.putSerializable(ARG_QUESTION_NUMBER, questionNumber);
        args.putSerializable(ARG_QUESTION_TOTAL, questionTotal);
        fragment.setArguments(args);
        fragment.mText = ratingQuestion;
        fragment.mQuestionNumber = questionNumber;
        fragment.mTotalNumber = questionTotal;
        fragment.mRatingHandler = ratingHandler;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            mText = (RatingFragmentManager.RatingQuestion) args.getSerializable(ARG_QUESTION);
            mQuestionNumber = (Integer) args.getSerializable(ARG_QUESTION_NUMBER);
            mTotalNumber = (Integer) args.getSerializable(ARG_QUESTION_TOTAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.rating_stars_fragment, container, false);
        initView(view);
        return view;
    }

    private void initView(View view)
    {
        TextView numberText = (TextView) view.findViewById(R.id.ratingStarsNumberText);
        TextView totalNumberText = (TextView) view.findViewById(R.id.ratingStarsNumberTotalText);
        TextView questionText = (TextView) view.findViewById(R.id.ratingStarsQuestionText);

        // the number at the start must be changed to string due to the TextView
        String numberString = numberText.getText() + mQuestionNumber.toString();
        numberText.setText(numberString);
        String totalNumberString = totalNumberText.getText() + mTotalNumber.toString();
        totalNumberText.setText(totalNumberString);

        // sets the correct question string to the TextView
        switch (mText)
        {
            case OVERALL:
                questionText.setText(R.string.rating_overall_question);
                break;
            case CHAT:
                questionText.setText(R.string.rating_chat_question);
                break;
            case CALL:
                questionText.setText(R.string.rating_call_question);
                break;
            case CONTACTS:
                questionText.setText(R.string.rating_contacts_question);
                break;
            case MEETINGS:
                questionText.setText(R.string.rating_meetings_question);
                break;
        }

        // Set the listener and the tag, so we can know which rating bar is being changed
        // once the rating changed.
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingStarsBar);
        // All bars share one handler, which tells them apart only by the tag set on the next line.
        ratingBar.setOnRatingBarChangeListener(mRatingHandler);
        ratingBar.setTag(mText);

        // Work around a stars bug on Android 7.0 by using reflection to set
        // the private mTouchProgressOffset variable to .49f
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N)
        {
            try
            {
                sLog.d("Fixing Android 7.0 stars bug");
                // The field is declared on AbsSeekBar, which RatingBar extends, so it is looked up
                // there and set on this bar instance.
                Field field = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
                field.setAccessible(true);
                field.set(ratingBar, 0.49f);
                sLog.d("TouchProgressOffset = " + field.get(ratingBar));
            }
            catch (NoSuchFieldException | IllegalAccessException e)
            {
                sLog.exception("Failed to fix Android 7.0 stars bug", e);
            }
        }
    }

}
