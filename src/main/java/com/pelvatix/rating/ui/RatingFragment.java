/*
 * Shows the rating and feedback form and submits it as a background task. It runs in one of two
 * modes: rating mode, when the launching intent carries a RatingException, shows the remind and
 * never-ask buttons and hides the type and email fields; feedback mode does the reverse and needs
 * more fields to be filled in. Submit validates the fields, stores the rating locally and requests
 * the send task with a URI built by RatingUnit.createTaskUri. The task result comes back through a
 * listener registered in onAttach and unregistered in onDetach, which shows a thank-you message or
 * closes the screen.
 */
package com.pelvatix.rating.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.pelvatix.jibe.ResultListener;
import com.pelvatix.jibe.SolvableException;
import com.pelvatix.jibe.SolverFragment;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.rating.RatingConfig;
import com.pelvatix.rating.RatingMetrics;
import com.pelvatix.rating.jibe.RatingUnit;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.unity.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class RatingFragment extends SolverFragment {

    RatingBar mRatingBar;
    EditText mCommentType;
    EditText mEffort;
    EditText mRecommend;
    EditText mEmail;
    EditText mComment;
    TextView mRatingLabel;
    View mRootView;
    /**
     * Set only by the feedback type picker; it stays null if nothing was picked, and that null is
     * what submit passes on.
     */
    String mFeedbackTypeValue;

    /**
     * Fixed in onCreateView before updateView and setUpListeners run, since both branch on it.
     */
    boolean mIsRatingMode = false;

    /**
     * The fragment checks only the class of the exception, not mType; 100 is the only type defined
     * here, and -1 is the default.
     */
    public static class RatingException extends SolvableException {
        private static final long serialVersionUID = -6435628168086522110L;
        public static final int TYPE_IN_APP_RATING = 100;
        int mType = -1;

        public RatingException(int type) {
            mType = type;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.rating_fragment, container, false);

        mRatingBar = (RatingBar) mRootView.findViewById(R.id.ratingBar1);
        mCommentType = (EditText) mRootView.findViewById(R.id.rating_comment_type);
        mEffort = (EditText) mRootView.findViewById(R.id.rating_effort);
        mRecommend = (EditText) mRootView.findViewById(R.id.rating_recommend);
        mEmail = (EditText) mRootView.findViewById(R.id.rating_email);
        mRatingLabel = (TextView) mRootView.findViewById(R.id.rateme_text);
        mComment = (EditText) mRootView.findViewById(R.id.rating_comment);

        SolvableException lastEx = (SolvableException) getActivity().getIntent()
                .getSerializableExtra("com.pelvatix.jibe.EXTRA_TASK_EXCEPTION");

        // Only the class matters here, so any RatingException turns on rating mode.
        if (null != lastEx && lastEx instanceof RatingException) {
            mIsRatingMode = true;
        }

        updateView();
        setUpFeedbackType();
        setUpEffortSelect();
        setUpRecommendSelect();

        // In rating mode setUpListeners then moves focus to the root view, so this focus only
        // holds in feedback mode.
        mRatingLabel.requestFocus();
        setUpListeners();
        return mRootView;
    }

    private void updateView() {
        if (!mIsRatingMode) {
            getButton(R.id.rating_remind).setVisibility(View.GONE);
            getButton(R.id.rating_no).setVisibility(View.GONE);
        } else {
            mCommentType.setVisibility(View.GONE);
            mEmail.setVisibility(View.GONE);
        }
    }

    private void setUpFeedbackType() {
        final ArrayList<CharSequence> feedbackTypeList = new ArrayList<CharSequence>(
                Arrays.asList(getActivity().getResources().getStringArray(
                R.array.feedback_types)));

        final ArrayAdapter<CharSequence> adapter =
            new ArrayAdapter<CharSequence>(getActivity(),
                        android.R.layout.simple_spinner_dropdown_item, feedbackTypeList);

        // The listener returns true for every touch, so the EditText never takes focus or opens a
        // keyboard; it opens the picker only on ACTION_UP, so one tap gives one dialog.
        mCommentType.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Feedback Type")
                            .setAdapter(adapter, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Kept in a field as well as in the text, because submit reads
                                    // the type from the field, not from the EditText.
                                    mFeedbackTypeValue = feedbackTypeList.get(which).toString();
                                    mCommentType.setText(mFeedbackTypeValue);
                                    dialog.dismiss();
                                }
                    }).create().show();
                }

                return true;
            }
        });
    }

    private void setUpEffortSelect() {
        final ArrayList<CharSequence> valueList = new ArrayList<CharSequence>(
                Arrays.asList(getActivity().getResources().getStringArray(
                R.array.feedback_effort)));

        final ArrayAdapter<CharSequence> adapter =
            new ArrayAdapter<CharSequence>(getActivity(),
                        android.R.layout.simple_spinner_dropdown_item, valueList);

        mEffort.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Effort")
                            .setAdapter(adapter, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Effort and recommendation are stored only as EditText text;
                                    // submit and checkForErrors read them from there.
                                    mEffort.setText(valueList.get(which).toString());
                                    dialog.dismiss();
                                }
                    }).create().show();

                }
                return true;
            }
        });
    }

    private void setUpRecommendSelect() {
        final ArrayList<CharSequence> valueList = new ArrayList<CharSequence>(
                Arrays.asList(getActivity().getResources().getStringArray(
                R.array.feedback_recommend)));

        final ArrayAdapter<CharSequence> adapter =
            new ArrayAdapter<CharSequence>(getActivity(),
                        android.R.layout.simple_spinner_dropdown_item, valueList);

        mRecommend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Recommendation")
                            .setAdapter(adapter, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mRecommend.setText(valueList.get(which).toString());
                                    dialog.dismiss();
                                }
                    }).create().show();
                }
                return true;
            }
        });
    }


    private void setUpListeners() {

        if (mIsRatingMode) {
            // When shown as an automatic rating request, the back key finishes this screen
            mRootView.setFocusableInTouchMode(true);
            mRootView.requestFocus();
            mRootView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean consumed = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                        consumed = true;
                    }
                    return consumed;
                }
            });
        }

        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar,
                    float rating, boolean fromUser) {
                // Example: 3.5 stars gives (int) 3.5 - 1 = 2, the third entry of RATING_MAP; the
                // cast binds before the subtraction, and 0 shows the header instead.
                if (rating >= 1) {
                    mRatingLabel.setText(RatingConfig.RATING_MAP[(int) rating-1]);
                } else {
                    mRatingLabel.setText(R.string.rating_header);
                }
            }
        });

        getButton(R.id.rating_submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });

        getButton(R.id.rating_remind).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RatingMetrics.trackEvent("IN_APP", "REMIND_ME_LATER");
                finish();
            }
        });

        getButton(R.id.rating_no).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RatingConfig.setNeverAsk(getActivity());
                RatingMetrics.trackEvent("IN_APP", "NO_THANKS");
                finish();
            }
        });

    }

    private void submit() {
        // A nonzero value is a string resource id describing the first failing check; 0 means the
        // form is valid.
        int errorMsgId = checkForErrors();
        if (errorMsgId > 0) {
            showMsg(errorMsgId, false);

        } else {
            // Stores the float rating, for example 4.5, while the Stars sent to the server is
            // truncated to "4"; the metrics event gets the full value.
            SharedPreferences pref = getActivity().getSharedPreferences(
                    "RATING_GROUP", Context.MODE_PRIVATE);
            SharedPreferences.Editor ratePref = pref.edit();
            ratePref.putFloat("RATE_IN_APP_RATING", mRatingBar.getRating()).commit();
            RatingMetrics.trackEvent("IN_APP_RATED",
                    "" + mRatingBar.getRating());

            Uri taskUri = RatingUnit.createTaskUri(
                    mEmail.getText().toString(),
                    mFeedbackTypeValue,
                    mComment.getText().toString(),
                    "" + (int)mRatingBar.getRating(),
                    mEffort.getText().toString(),
                    mRecommend.getText().toString());

            // Only requests the task; the outcome arrives later through ratingStatusListener.
            TaskManager.requestTaskExecution(getActivity(), taskUri);
        }
    }

    protected boolean isAttached() {
        // The task callbacks can arrive after the fragment has left its activity, so each one
        // checks this before touching the UI.
        return null != getActivity() && isAdded() && !isDetached();
    }

    @Override
    protected void finish() {
        // Only an activity that implements ResultListener goes through the SolverFragment finish;
        // any other host activity is closed directly.
        if (getActivity() instanceof ResultListener) {
            super.finish();
        }else {
            getActivity().finish();
        }
    }

    protected TaskStatusListener ratingStatusListener = new TaskStatusListener() {

        @Override
        public void onSuccess(Bundle taskArgs) {
            if (isAttached()) {
                // Passing true makes the dialog's OK or cancel close the screen after the
                // thank-you message.
                showMsg(R.string.rating_thanks, true);
            }
        }

        @Override
        public void onError(Bundle taskArgs, Exception ex) {
            if (isAttached()) {
                finish();
            }
        }

        @Override
        public void onCanceled(Bundle taskArgs) {
            if (isAttached()) {
                finish();
            }
        }
    };

    private int checkForErrors() {
        int result = 0;
        // A rating below 1 fails in both modes; in rating mode nothing else is checked.
        if (mRatingBar.getRating() < 1) {
            result = R.string.rating_check_rating;
        } else if (!mIsRatingMode) {
            String email = mEmail.getText().toString();
            // Email is optional: an empty field passes, while a non-empty one must match the
            // platform email pattern.
            if (email.length() > 0 &&
                    !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                result = R.string.rating_check_email_address;

            } else if (mEffort.getText() == null ||
                    mEffort.getText().toString().trim().length() == 0) {
                result = R.string.rating_check_effort;

            } else if (mRecommend.getText() == null ||
                    mRecommend.getText().toString().trim().length() == 0) {
                result = R.string.rating_check_recommend;

            } else {
                String comment = mComment.getText().toString().trim();
                if (comment.length() < 1) {
                    result = R.string.rating_check_comment;

                }
            }
        }
        return result;
    }

    /**
     * The finish flag decides whether dismissing the dialog, by OK or by cancelling it, also
     * closes the screen; validation errors pass false so the user can correct the form.
     */
    private void showMsg(int messageId, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageId);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (finish) {
                    finish();
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (finish) {
                    finish();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Pairing this with the unregister in onDetach keeps task results from reaching a fragment
        // that is no longer attached.
        TaskManager.registerListener(AppTaskContract.TASK_SEND_RATING, ratingStatusListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TaskManager.unregisterListener(ratingStatusListener);
    }

    private Button getButton(int id) {
        // Buttons are looked up in mRootView, so this works only after onCreateView has inflated
        // it.
        return (Button) mRootView.findViewById(id);
    }
}
