/*
 * Shows one call-log or voicemail entry, received as fragment arguments, and offers call back,
 * text back, block or unblock, add or view contact, and voicemail renewal. onCreateView copies the
 * arguments into fields, fills the views and wires the buttons. It then starts three lookups
 * (blocked state, stored contact details, voicemail expiration), and their onPostExecute steps
 * correct the views later. Server and contact-sync actions are sent to TaskManager as task URIs,
 * and the four listeners registered in onAttach drive one shared progress dialog and rerun the
 * matching lookup on success. Confirmations for calling, texting and saving contacts appear until
 * accepted once, and each acceptance is kept as a flag in the FDV_SETTINGS preferences.
 */
package com.pelvatix.fios.voice.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVService;
import com.pelvatix.fios.voice.FDVUtils;
import com.pelvatix.fios.voice.exceptions.FDVBlockCallerException;
import com.pelvatix.fios.voice.exceptions.FDVMessageRenewException;
import com.pelvatix.fios.voice.exceptions.FDVUnblockCallerException;
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.ICBTN;
import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseFragment;
import com.pelvatix.util.AsyncWorker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Entry data sits in package-private fields so the anonymous listeners and inner workers can read
 * and update them. callerName, personId, isTNBlocked and expirationDate change after creation as
 * the lookups finish.
 */
public class DetailFragment extends AppBaseFragment {
    /**
     * Views are bound once in onCreateView and written by listeners and workers afterwards, so
     * nothing may touch them before the view is created.
     */
    ImageView imgDetail, imgPrivate, imgUrgent;
    TextView callerNameView, logTypeView, logTNView, logDateYear, logTime, logDay,
            logPrivate, logUrgent, warningTextView;
    Button callbackButton, textbackButton, blockCallerButton, addContactButton,
            viewContactButton, renewVoicemailButton;
    /**
     * Single shared spinner. Null or not showing means no progress is active, and only showStatus
     * and hideStatus assign it.
     */
    ProgressDialog progressDialog;
    private ImageView callerImage;
    // Alert Dialog
    private AlertDialog confirmDialog;
    /**
     * ***********************
     * Variables used
     */
    long callSequenceId = 0;
    String callerTN = "";
    String callerName = "";
    long callDate = 0;
    String callType = "";
    /**
     * Set only by CheckBlockedTNStatus. It decides whether the block button unblocks at once or
     * asks for confirmation first.
     */
    boolean isTNBlocked = false;
    /**
     * Device contact id, -1 until UpdateContactInfo fills it. showAddViewContact treats any value
     * <= 0 as having no contact.
     */
    long personId = -1;
    boolean isUrgent = false;
    boolean isPrivate = false;
    String phoneType = "";
    String messageId = "";
    String displayDuration = "";
    /**
     * Copy of the name from the arguments. callerName is later overwritten with the stored
     * record's name, which may be empty, and this copy restores the display.
     */
    String default_CallerName = "";

    /**
     * Receives TASK_BLOCK_CALLER progress. Each callback hides the progress dialog, and if more
     * than one of them runs, the later calls find the field null and do nothing. On success the
     * blocked state is queried again rather than flipped locally, so the button label follows the
     * stored record.
     */
    TaskStatusListener blockCallerListener = new TaskStatusListener() {
        public void onStarted(Bundle data) {
            showStatus();
        }

        public void onCanceled(Bundle data) {
            hideStatus();

        }

        public void onFinished(Bundle data) {
            // Dismiss current progress
            hideStatus();

        }

        public void onSuccess(Bundle data) {

            hideStatus();
            checkICBStatus();
            Track.event("FDV", "FDV_DetailsPage", "FDV_Block_Number", "" + callerTN);
        }

        // Only FDVBlockCallerException carries a message to show. Any other exception just closes
        // the progress dialog.
        public void onError(Bundle data, Exception ex) {
            hideStatus();
            if (ex instanceof FDVBlockCallerException) {
                FDVBlockCallerException fdvException = (FDVBlockCallerException) ex;
                showError(fdvException.displayError);
            }
        }
    };
    /**
     * Mirrors blockCallerListener for TASK_UNBLOCK_CALLER. After a success the blocked state is
     * reread, which switches the button back to the block label once no matching record remains.
     */
    TaskStatusListener unblockCallerListener = new TaskStatusListener() {
        public void onStarted(Bundle data) {
            showStatus();
        }

        public void onCanceled(Bundle data) {
            hideStatus();

        }

        public void onFinished(Bundle data) {
            // Dismiss current progress
            hideStatus();
        }

        public void onSuccess(Bundle data) {
            hideStatus();
            checkICBStatus();
            Track.event("FDV", "FDV_DetailsPage", "FDV_Unblock_Number", "" + callerTN);
        }

        public void onError(Bundle data, Exception ex) {
            hideStatus();
            if (ex instanceof FDVUnblockCallerException) {
                FDVUnblockCallerException fdvException = (FDVUnblockCallerException) ex;
                showError(fdvException.displayError);
            }
        }

    };

    /**
     * Handles TASK_RENEW_VOICEMAIL. On success it flags the host to refresh and rereads the stored
     * message, so the renew button and warning hide once the stored expiration date is no longer
     * in the past.
     */
    TaskStatusListener renewVoicemailListener = new TaskStatusListener() {
        public void onStarted(Bundle data) {
            showStatus();
        }

        public void onCanceled(Bundle data) {
            hideStatus();
        }

        public void onFinished(Bundle data) {
            hideStatus();
        }

        public void onSuccess(Bundle data) {
            hideStatus();
            // getActivity() is null once the fragment is detached, and then the refresh flag is
            // skipped. The cast assumes the host is DetailActivity.
            if (getActivity() != null)
                ((DetailActivity) getActivity()).setRefreshUI(true);
            // get updated voicemail info
            checkVMExpiration();
            Track.event("FDV", "FDV_DetailsPage", "FDV_Voicemail_Renew", "");
        }

        public void onError(Bundle data, Exception ex) {
            hideStatus();
            if (ex instanceof FDVMessageRenewException) {
                FDVMessageRenewException fdvException = (FDVMessageRenewException) ex;
                showError(fdvException.displayError);
            }
        }
    };

    /**
     * Projection for contact phone rows. Each *_COLUMN_INDEX constant below is a position in this
     * array, so reordering the array means changing those constants too.
     */
    static final String[] PHONES_PROJECTION = new String[]{
            "_id", "display_name", "type", "label",
            "number"};
    static final int PERSON_ID_COLUMN_INDEX = 0;
    static final int NAME_COLUMN_INDEX1 = 1;
    static final int PHONE_TYPE_COLUMN_INDEX = 2;
    static final int LABEL_COLUMN_INDEX = 3;
    static final int MATCHED_NUMBER_COLUMN_INDEX = 4;

    /**
     * expirationDate is taken from the reloaded Message in CheckVoiceMailExpiration. deletionDate
     * comes only from the arguments and appears in the expiry warning.
     */
    long expirationDate;
    long deletionDate;

    /**
     * Handles TASK_DEVICE_CONTACTS_SYNC, which refreshContactInfo requests when the contacts
     * screen returns. On success the contact details are reread from the stored call or message
     * and the host is flagged to refresh. Errors only close the progress dialog.
     */
    TaskStatusListener contactsLookupListener = new TaskStatusListener() {
        public void onStarted(Bundle data) {
            showStatus();
        }

        public void onCanceled(Bundle data) {
            hideStatus();
        }

        public void onFinished(Bundle data) {
            hideStatus();
        }

        public void onSuccess(Bundle data) {
            hideStatus();
            updateContactInfo();
            if (getActivity() != null)
                ((DetailActivity) getActivity()).setRefreshUI(true);
        }

        public void onError(Bundle data, Exception ex) {
            hideStatus();
        }
    };

    private static final String TAG = "DetailFragment";

    /**
     * Renders the arguments immediately, then starts the lookups that later fix the name, photo,
     * block label and renewal state. Views must be bound before those lookups start, because their
     * onPostExecute writes to them.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fdv_detail_fragment, null);
        // Every view is looked up once here and kept in a field for the listeners and workers.
        callerNameView = (TextView) rootView
                .findViewById(R.id.callerNameText);
        logTypeView = (TextView) rootView.findViewById(R.id.log_type);
        logTNView = (TextView) rootView.findViewById(R.id.log_tn);
        logDateYear = (TextView) rootView
                .findViewById(R.id.log_date_year);
        logTime = (TextView) rootView.findViewById(R.id.log_time);
        imgDetail = (ImageView) rootView.findViewById(R.id.detailImage);
        logDay = (TextView) rootView.findViewById(R.id.log_day);
        callbackButton = (Button) rootView.findViewById(R.id.btn_callback);
        textbackButton = (Button) rootView.findViewById(R.id.btn_textback);
        blockCallerButton = (Button) rootView.findViewById(R.id.btn_blockcaller);
        addContactButton = (Button) rootView.findViewById(R.id.btn_add_to_contact);
        viewContactButton = (Button) rootView.findViewById(R.id.btn_view_contact);
        logPrivate = (TextView) rootView.findViewById(R.id.log_private);
        logUrgent = (TextView) rootView.findViewById(R.id.log_urgent);
        imgPrivate = (ImageView) rootView.findViewById(R.id.privateImage);
        imgUrgent = (ImageView) rootView.findViewById(R.id.urgentImage);
        warningTextView = (TextView) rootView.findViewById(R.id.warning_message);
        renewVoicemailButton = (Button) rootView.findViewById(R.id.btn_renew_voicemail);
        callerImage = (ImageView) rootView.findViewById(R.id.itemImage);


        // get all info
        callType = getArguments().getString(
                "com.pelvatix.fios.voice.ui.KEY_DETAIL_TYPE");
        // getString returns null for an absent key, and callType and callerTN are dereferenced
        // below without a check, so the caller must supply both keys.
        callerTN = getArguments().getString("com.pelvatix.fios.voice.ui.KEY_TN");
        callerName = getArguments().getString(
                "com.pelvatix.fios.voice.ui.KEY_CALLER_NAME");

        // Dates are epoch milliseconds as taken by new Date(long). An absent key yields 0.
        callDate = getArguments().getLong("com.pelvatix.fios.voice.ui.KEY_CALL_DATE");
        deletionDate = getArguments().getLong("com.pelvatix.fios.voice.ui.KEY_DELETION_DATE");

        isUrgent = getArguments().getBoolean("com.pelvatix.fios.voice.ui.KEY_INDICATOR_URGENT");
        isPrivate = getArguments().getBoolean("com.pelvatix.fios.voice.ui.KEY_INDICATOR_PRIVATE");
        phoneType = getArguments().getString("com.pelvatix.fios.voice.ui.KEY_PHONE_TYPE");
        // An absent or empty message id means no voicemail expiration check is started below.
        messageId = getArguments().getString("com.pelvatix.fios.voice.ui.KEY_VOICEMAIL_MESSAGE_ID");
        displayDuration = getArguments().getString("com.pelvatix.fios.voice.ui.KEY_VOICEMAIL_DURATION");
        callSequenceId = getArguments().getLong("com.pelvatix.fios.voice.ui.KEY_CALL_SEQUENCE_ID");

        // With a non-empty duration D, two spaces and D in parentheses are appended to the time.
        // For example, a duration of 0:42 gives the time followed by "  (0:42)".
        String timeDisplay = FDVUtils.getDisplayTime(new Date(callDate));
        if (displayDuration != null && !displayDuration.equalsIgnoreCase(""))
            timeDisplay += "  (" + displayDuration + ")";

        // set all info
        logTime.setText(timeDisplay);
        logDay.setText(FDVUtils.getDay(new Date(callDate)));
        logDateYear.setText(FDVUtils.getDateYear(new Date(callDate)));
        logTypeView.setText(callType);
        logTNView.setText(FDVUtils.FormatDisplayTN(callerTN) + " " + phoneType);
        callerNameView.setText(callerName);
        // Keeps the argument name as the fallback shown when the stored record yields an empty
        // name.
        default_CallerName = callerName;

        // Types are matched ignoring case. Any other type keeps the icon the layout defines.
        if (callType.equalsIgnoreCase("Voicemail")) {
            imgDetail.setImageResource(R.drawable.icon_detail_voicemail);
        } else if (callType.equalsIgnoreCase("Missed Call")) {
            imgDetail.setImageResource(R.drawable.icon_detail_missed_call);
        } else if (callType.equalsIgnoreCase("Incoming Call")) {
            imgDetail.setImageResource(R.drawable.icon_detail_incoming_call);
        } else if (callType.equalsIgnoreCase("Outgoing Call")) {
            imgDetail.setImageResource(R.drawable.icon_detail_outgoing_call);
        }

        // Each marker is an icon plus a label toggled together. GONE removes them from the layout
        // instead of leaving blank space.
        if (isUrgent) {
            imgUrgent.setVisibility(View.VISIBLE);
            logUrgent.setVisibility(View.VISIBLE);
        } else {
            imgUrgent.setVisibility(View.GONE);
            logUrgent.setVisibility(View.GONE);
        }

        if (isPrivate) {
            imgPrivate.setVisibility(View.VISIBLE);
            logPrivate.setVisibility(View.VISIBLE);
        } else {
            imgPrivate.setVisibility(View.GONE);
            logPrivate.setVisibility(View.GONE);
        }


        callbackButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                callbackCaller(callerTN);
            }
        });

        textbackButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                textbackCaller(callerTN);
            }
        });

        // The add and view buttons share one path. showAddViewContact picks add or view from
        // personId, and UpdateContactInfo decides which of the two buttons is visible.
        addContactButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                if (!FDVUtils.isNumber(callerTN)) {
                    AlertDialog dialog = new AlertDialog.Builder(
                            getActivity())
                            .setTitle(getString(R.string.title_number_unavailable))
                            .setMessage(
                                    getString(R.string.warning_private_addtocontact))
                            .setPositiveButton(getString(R.string.button_ok), null)
                            .create();
                    dialog.show();
                    return;
                }
                showAddViewContact(callerTN, callerName);
            }
        });

        viewContactButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                if (!FDVUtils.isNumber(callerTN)) {
                    AlertDialog dialog = new AlertDialog.Builder(
                            getActivity())
                            .setTitle(getString(R.string.title_number_unavailable))
                            .setMessage(
                                    getString(R.string.warning_private_addtocontact))
                            .setPositiveButton(getString(R.string.button_ok), null)
                            .create();
                    dialog.show();
                    return;
                }
                showAddViewContact(callerTN, callerName);
            }
        });

        // Blocking asks for confirmation and unblocking does not. The choice reads isTNBlocked,
        // which reflects the last finished CheckBlockedTNStatus, so a tap before that lookup
        // completes sees false and offers to block.
        blockCallerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                if (!FDVUtils.isNumber(callerTN)) {
                    AlertDialog dialog = new AlertDialog.Builder(
                            getActivity())
                            .setTitle(getString(R.string.title_number_unavailable))
                            .setMessage(
                                    getString(R.string.warning_private_blockcaller))
                            .setPositiveButton(getString(R.string.button_ok), null)
                            .create();
                    dialog.show();
                    return;
                }
                if (isTNBlocked) {
                    unblockCaller(callerTN);
                } else {
                    String title = getString(R.string.title_confirmation);
                    AlertDialog dialog = new AlertDialog.Builder(
                            getActivity())
                            .setTitle(title)
                            .setMessage(getString(R.string.dialog_confirm_block_caller))
                            .setPositiveButton(getString(R.string.button_block),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            blockCaller(callerTN);
                                        }
                                    })
                            .setNegativeButton(getString(R.string.button_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // do nothing - will automatically
                                            // close the dialog
                                        }
                                    }).create();

                    dialog.show();
                }
            }
        });


        // Renewal asks for confirmation on every tap, unlike calling and texting, which remember
        // acceptance.
        renewVoicemailButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                showConfirmationDialog();
            }
        });


        // The three lookups finish after onCreateView returns and overwrite the defaults set
        // above: the block label, caller name, photo and contact buttons.
        checkICBStatus();
        updateContactInfo();
        // The expiration check needs a message id. Without one, the renew button and warning keep
        // whatever visibility the layout gives them.
        if (messageId != null && !messageId.equalsIgnoreCase(""))
            checkVMExpiration();
        return rootView;
    }

    /**
     * Listeners are registered by task URI on attach and removed on detach, so task callbacks only
     * arrive while the fragment has a host activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        TaskManager.registerListener(FDVService.TASK_BLOCK_CALLER,
                blockCallerListener);
        TaskManager.registerListener(FDVService.TASK_UNBLOCK_CALLER,
                unblockCallerListener);
        TaskManager.registerListener(FDVService.TASK_RENEW_VOICEMAIL,
                renewVoicemailListener);
        TaskManager.registerListener(
                FDVService.TASK_DEVICE_CONTACTS_SYNC,
                contactsLookupListener);

    }

    /**
     * Unregisters all four listeners so TaskManager stops calling into a detached fragment, whose
     * getActivity() would be null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        TaskManager.unregisterListener(blockCallerListener);
        TaskManager.unregisterListener(unblockCallerListener);
        TaskManager.unregisterListener(renewVoicemailListener);
        TaskManager.unregisterListener(contactsLookupListener);
    }

    /**
     * A new worker is created per call, because each instance holds its own lookup result.
     */
    private void updateContactInfo() {
        new UpdateContactInfo().execute();
    }

    /**
     * True only while there is a host activity and the fragment is added. Workers check it before
     * touching views or resources.
     */
    protected boolean isAttached() {
        return (getActivity() != null) && isAdded() && !isDetached();
    }

    /**
     * Compares the number with the localized private-number text, ignoring case.
     */
    private boolean isPrivateTN() {
        return callerTN
                .equalsIgnoreCase(getString(R.string.tn_private));
    }

    private void checkICBStatus() {
        new CheckBlockedTNStatus(callerTN).execute();
    }

    private void checkVMExpiration() {
        new CheckVoiceMailExpiration().execute();
    }

    /**
     * Sends the message id and Constants.selectedTN as query parameters. The result comes back
     * through renewVoicemailListener.
     */
    private void renewVoiceMail() {
        Uri payload = FDVService.TASK_RENEW_VOICEMAIL.buildUpon()
                .appendQueryParameter(
                        "VM_DOWNLOAD_URI_DATA_MESSAGE_ID",
                        messageId)
                .appendQueryParameter(
                        "VM_DOWNLOAD_URI_DATA_TN",
                        Constants.selectedTN).build();
        TaskManager.requestTaskExecution(getActivity(), payload);
    }

    /**
     * Shows the display message taken from a task exception. It needs an attached activity,
     * because the builder uses getActivity().
     */
    protected void showError(String displayMessage) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(displayMessage)
                .setTitle(R.string.dialog_fdv_error_title)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .create();
        dialog.show();
    }

    /**
     * Rejects a value FDVUtils.isNumber refuses. Otherwise it dials at once if the usage warning
     * was accepted before, or asks first. Acceptance is recorded only on OK, so Cancel shows the
     * warning again next time.
     */
    protected void callbackCaller(String tn) {
        // Copied into a final local so the dialog's anonymous listener can capture it.
        final String selectedtn = tn;
        if (!FDVUtils.isNumber(tn)) {
            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity())
                    .setTitle(getString(R.string.title_number_unavailable))
                    .setMessage(getString(R.string.warning_private_callback))
                    .setPositiveButton(getString(R.string.button_ok), null)
                    .create();
            dialog.show();
            return;
        }
        // The boolean records that the usage warning has been accepted
        // once. After that, calls go straight to the dialer.
        SharedPreferences settings = getActivity()
                .getSharedPreferences("FDV_SETTINGS", Context.MODE_PRIVATE);
        // The editor is created up front but committed only inside the OK handler.
        final SharedPreferences.Editor editor = settings.edit();

        if (settings.getBoolean(
                "SETTINGS_CALLS_USAGE_ALERT", false)) {
            invokeCallback(tn);

        } else {
            String title = getString(R.string.title_confirmation);
            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity())
                    .setTitle(title)
                    .setMessage(
                            getString(R.string.dialog_confirm_minutes_message_usage))
                    .setPositiveButton(getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    invokeCallback(selectedtn);
                                    // set settings
                                    editor
                                            .putBoolean(
                                                    "SETTINGS_CALLS_USAGE_ALERT",
                                                    true);
                                    // commit writes synchronously, so the next tap already sees
                                    // the flag and skips the dialog.
                                    editor.commit();
                                }
                            })
                    .setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // do nothing - will automatically close
                                    // the dialog
                                }
                            }).create();
            dialog.show();
        }

    }

    /**
     * Follows the callbackCaller flow with its own flag, SETTINGS_SMS_USAGE_ALERT. Accepting the
     * call warning does not skip the text warning, and accepting the text warning does not skip
     * the call warning.
     */
    private void textbackCaller(String tn) {
        final String selectedTN = tn;

        if (!FDVUtils.isNumber(tn)) {
            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity())
                    .setTitle(getString(R.string.title_number_unavailable))
                    .setMessage(getString(R.string.warning_private_textback))
                    .setPositiveButton(getString(R.string.button_ok), null)
                    .create();
            dialog.show();
            return;
        }

        SharedPreferences settings = getActivity()
                .getSharedPreferences("FDV_SETTINGS", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        if (settings.getBoolean(
                "SETTINGS_SMS_USAGE_ALERT", false)) {
            invokeSMS(selectedTN);
        } else {
            String title = getString(R.string.title_confirmation);
            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity())
                    .setTitle(title)
                    .setMessage(
                            getString(R.string.dialog_confirm_minutes_message_usage))
                    .setPositiveButton(getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    invokeSMS(selectedTN);
                                    // set settings
                                    editor.putBoolean(
                                            "SETTINGS_SMS_USAGE_ALERT",
                                            true);
                                    editor.commit();
                                }
                            })
                    .setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // do nothing - will automatically close
                                    // the dialog
                                }
                            }).create();
            dialog.show();
        }
    }

    /**
     * Opens a messaging app with an sms: URI addressed to the number. If no app can handle it,
     * ActivityNotFoundException is caught and a toast is shown.
     */
    private void invokeSMS(String tn) {

        try {
            Track.event("FDV", "FDV_DetailsPage", "FDV_Send_SMS", tn);
            Uri smsUri = Uri.fromParts("sms", tn, null);
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
            // FLAG_ACTIVITY_NEW_TASK starts the target in its own task instead of on top of this
            // activity.
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(sendIntent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(),
                    getString(R.string.alert_device_does_not_support_sms),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. The user still places the call.
     */
    private void invokeCallback(String tn) {
        try {
            Track.event("FDV", "FDV_DetailsPage", "FDV_Call_Back", tn);
            Uri callUri = Uri.fromParts("tel", tn, null);
            Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        } catch (ActivityNotFoundException anfe) {
            Toast
                    .makeText(
                            getActivity(),
                            getString(R.string.alert_device_does_not_support_telephony),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request carries two numbers: PARAM_TN is Constants.selectedTN and PARAM_BLOCK_TN is the
     * caller. CheckBlockedTNStatus queries the stored record with the same pair.
     */
    private void blockCaller(String tn) {
        Uri payload = FDVService.TASK_BLOCK_CALLER.buildUpon()
                .appendQueryParameter(
                        "com.pelvatix.fios.voice.tasks.PARAM_TN",
                        Constants.selectedTN)
                .appendQueryParameter(
                        "com.pelvatix.fios.voice.tasks.PARAM_BLOCK_TN",
                        tn).build();
        TaskManager.requestTaskExecution(getActivity(), payload);
    }

    /**
     * Uses the same two parameters as blockCaller, sent to the unblock task.
     */
    private void unblockCaller(String tn) {

        Uri payload = FDVService.TASK_UNBLOCK_CALLER.buildUpon()
                .appendQueryParameter(
                        "com.pelvatix.fios.voice.tasks.PARAM_TN",
                        Constants.selectedTN)
                .appendQueryParameter(
                        "com.pelvatix.fios.voice.tasks.PARAM_BLOCK_TN",
                        tn).build();
        TaskManager.requestTaskExecution(getActivity(), payload);
    }

    /**
     * Returns false when no dialog exists or it is no longer showing, so showStatus builds a new
     * one in either case.
     */
    private boolean hasActiveProgress() {
        if (progressDialog == null)
            return false;
        if (progressDialog != null && !progressDialog.isShowing())
            return false;
        return true;
    }

    /**
     * Keeps at most one non-cancelable spinner: a second task start while one is showing reuses
     * it. Any exception while building or showing it is logged, not thrown.
     */
    private void showStatus() {
        try {
            if (!hasActiveProgress()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog
                        .setMessage(getString(R.string.progress_msg_please_wait));
                progressDialog.show();
            }
        } catch (Exception ex) {
            Log.e(TAG, "error occured in showStatus = " + ex.getMessage());
        }
    }

    /**
     * Cancels the dialog and drops the reference so the next showStatus builds a new one. Repeat
     * calls do nothing once the field is null.
     */
    private void hideStatus() {
        try {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "error occured in hideStatus = " + ex.getMessage());
        }

    }

    /**
     * With no device contact (personId <= 0), it adds one, asking first unless the add
     * confirmation was accepted before. With a contact, it opens that contact.
     */
    protected void showAddViewContact(final String tn, final String callerName) {
        SharedPreferences settings = getActivity()
                .getSharedPreferences("FDV_SETTINGS", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // true means the add confirmation was accepted earlier and is skipped.
        boolean showAlert = settings.getBoolean(
                "SETTINGS_ADD_CONTACT_TO_DEVICE_PHONEBOOK", false);
        if (personId <= 0) {
            if (showAlert) {
                addContactToAB(tn, callerName);
            } else {
                String title = getString(R.string.title_confirmation);
                AlertDialog dialog = new AlertDialog.Builder(
                        getActivity())
                        .setTitle(title)
                        .setMessage(
                                getString(R.string.dialog_confirm_add_contact_to_device_phone_book))
                        .setPositiveButton(getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // personId is read again here because UpdateContactInfo
                                        // may have set it while the dialog was open, and in that
                                        // case the existing contact is opened instead.
                                        if (personId <= 0) {
                                            addContactToAB(tn, callerName);
                                        } else {
                                            viewContact(personId);
                                        }
                                        // set settings
                                        editor.putBoolean(
                                                "SETTINGS_ADD_CONTACT_TO_DEVICE_PHONEBOOK",
                                                true);
                                        editor.commit();
                                    }
                                })
                        .setNegativeButton(getString(R.string.button_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // do nothing - will automatically
                                        // close the dialog
                                    }
                                }).create();
                dialog.show();
            }
        } else {
            viewContact(personId);
        }
    }

    /**
     * Opens the system insert-or-edit contact screen with the phone and name prefilled. Its return
     * reaches onActivityResult under the add-to-contact request code.
     */
    private void addContactToAB(String tn, String callerName) {
        Track.event("FDV", "FDV_DetailsPage", "FDV_Save_to_Contact",
                "Telephone Number: " + tn + " -with contact name: "
                        + callerName);
        Intent intent = new Intent();
        intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, tn);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, callerName);
        startActivityForResult(intent, Constants.FDV_REQUEST_CODE_LAUNCH_ADD_TO_CONTACT);
    }

    /**
     * Builds the contact's content URI from its id and opens it for viewing, and its return also
     * triggers a contact resync. Any exception is logged and the screen stays as it is.
     */
    protected void viewContact(long personsId) {
        try {
            Intent intent = new Intent();
            Uri personUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, personsId);
            intent = new Intent(Intent.ACTION_VIEW, personUri);
            startActivityForResult(intent, Constants.FDV_REQUEST_CODE_LAUNCH_VIEW_CONTACT);
        } catch (Exception e) {
            Log.e(TAG, "error?: showViewContact -- " + e.getMessage(), e);

        }
    }

    @Override

    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, so a cancelled add or view still triggers a resync.
        if (requestCode == Constants.FDV_REQUEST_CODE_LAUNCH_ADD_TO_CONTACT || requestCode == Constants.FDV_REQUEST_CODE_LAUNCH_VIEW_CONTACT) {
            refreshContactInfo();
        }
    }

    /**
     * Requests the contacts sync task. Completion arrives through contactsLookupListener, which
     * reruns UpdateContactInfo.
     */
    private void refreshContactInfo() {
        TaskManager.requestTaskExecution(getActivity(),
                FDVService.TASK_DEVICE_CONTACTS_SYNC);
    }

    /**
     * Looks up a stored blocked-number record for the caller and selected number, then sets
     * isTNBlocked and the button label from whether one exists.
     */
    private class CheckBlockedTNStatus extends AsyncWorker {
        ICBTN icbTN = null;
        String tn = "";

        CheckBlockedTNStatus(String tn) {
            this.tn = tn;
        }

        @Override
        protected void doInBackground() throws Exception {
            // Binds the caller as blockedTN and Constants.selectedTN as calledTN, in the order of
            // the placeholders.
            icbTN = ICBTN.getSingleICBTN("blockedTN=? AND calledTN=?", tn, Constants.selectedTN);
        }

        @Override
        protected void onPostExecute() {
            super.onPostExecute();
            // Any matching record counts as blocked, whatever its contents.
            if (icbTN != null) {
                isTNBlocked = true;
                blockCallerButton.setText(R.string.button_unblockcaller);
            } else {
                isTNBlocked = false;
                blockCallerButton.setText(R.string.button_blockcaller);
            }
        }
    }

    /**
     * Reloads the stored message by id to read its current expiration date. If no message is
     * found, the views stay as they were.
     */
    private class CheckVoiceMailExpiration extends AsyncWorker {
        Message message = null;

        @Override
        protected void doInBackground() throws Exception {
            message = Message.getSingleMessage("messageID=?", messageId);
        }

        @Override
        protected void onPostExecute() {
            super.onPostExecute();
            if (message != null) {
                expirationDate = message.expirationDate;
                //  expired date < current date, show it as expired
                if(expirationDate > 0 && (new Date(expirationDate).before(new Date()))){
                    renewVoicemailButton.setVisibility(View.VISIBLE);
                    warningTextView.setVisibility(View.VISIBLE);
                    // The deletion date shown comes from the fragment arguments, not from the
                    // reloaded message, so it stays the same after a renewal.
                    warningTextView.setText("WARNING: This Voicemail is expired and will be deleted on " + FDVUtils.getDisplayDate(new Date(deletionDate))+" if you do not renew it.");
                }else{
                    renewVoicemailButton.setVisibility(View.GONE);
                    warningTextView.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Reloads the stored call, or the message when callSequenceId is negative. It then updates
     * personId, the name, the photo and which contact button shows.
     */
    private class UpdateContactInfo extends AsyncWorker {
        Call call = null;

        Message message = null;

        UpdateContactInfo() {
        }

        @Override
        protected void doInBackground() throws Exception {
            // With the default 0 from a missing argument, the call branch is taken. Only a
            // negative id makes it load the message.
            if (callSequenceId > -1) {
                call = Call.getSingleCall("callSequenceId=?",
                        callSequenceId);
            } else {
                message = Message.getSingleMessage("messageID=?", messageId);
            }
        }

        @Override
        protected void onPostExecute() {
            super.onPostExecute();
            // Nothing is updated when detached, because getResources and the views need a host.
            // For the private number, the placeholder name and both contact buttons keep the state
            // set in onCreateView.
            if (isAttached() && !isPrivateTN()) {
                boolean contanctAvailable = false;

                if (call != null) {
                    personId = call.deviceContactId;
                    callerName = call.getCallerName();
                    // An empty stored name keeps the text shown so far.
                    if (!callerName.isEmpty()) {
                        callerNameView.setText(callerName);
                    }
                    contanctAvailable = call.hasDeviceContact();

                    if (contanctAvailable) {
                        // Get photo of contact
                        final Bitmap img = BitmapFactory.decodeStream(displayPhoto(personId));
                        if (img != null) {
                            callerImage.setImageBitmap(img);
                        } else {
                            callerImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_contact));
                        }
                    } else {
                        callerImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_contact));
                    }
                } else if (message != null) {
                    personId = message.deviceContactId;
                    callerName = message.getCallerName();
                    if (!callerName.isEmpty()) {
                        callerNameView.setText(callerName);
                    }
                    contanctAvailable = message.hasDeviceContact();

                    if (contanctAvailable) {
                        // Get photo of contact
                        final Bitmap img = BitmapFactory.decodeStream(displayPhoto(personId));
                        if (img != null) {
                            callerImage.setImageBitmap(img);
                        } else {
                            callerImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_contact));
                        }
                    } else {
                        callerImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_contact));
                    }


                }

                // Exactly one of add and view is shown. If neither a call nor a message was found,
                // contanctAvailable stays false and Add is shown.
                if (contanctAvailable) {
                    addContactButton.setVisibility(View.GONE);
                    viewContactButton.setVisibility(View.VISIBLE);
                } else {
                    addContactButton.setVisibility(View.VISIBLE);
                    viewContactButton.setVisibility(View.GONE);
                    // Restores the argument name when the stored record left callerName empty.
                    if (callerName.isEmpty()) {
                        callerNameView.setText(default_CallerName);
                    }
                }
            }
        }
    }


    /**
     * Only the Renew button sends the renewal request. Cancel just dismisses the dialog.
     */
    private void showConfirmationDialog() {
        confirmDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_confirmation)
                .setIcon(android.R.drawable.ic_menu_help)
                .setMessage(getString(R.string.voicemail_renew_Confirm_msg))
                .setPositiveButton(R.string.button_renew,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                renewVoiceMail();
                            }
                        })
                .setNegativeButton(R.string.button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create();
        confirmDialog.show();

    }


    /**
     * Reads the contact's photo blob from its photo subdirectory and wraps it in a stream. It
     * returns null when detached, when the query returns nothing or no first row, or when the blob
     * is null.
     */
    public InputStream displayPhoto(long contactId) {
        if (isAttached()) {
            Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            Cursor cursor = getActivity().getContentResolver().query(photoUri,
                    new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
            // The cursor is closed in finally even after the return, which is fine because the
            // returned stream reads from the byte array, not the cursor.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        byte[] data = cursor.getBlob(0);
                        if (data != null) {
                            return new ByteArrayInputStream(data);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
