/*
 * Runs one of three call-blocking operations against the server, chosen once by the constructor's
 * action code. It can block a caller, unblock a caller, or download the blocked-caller list for
 * the selected number. Each branch builds a request, times only the HTTP execute, parses the XML
 * reply and closes the stream. On status 0 it tracks the success and mirrors the change in the
 * local ICBTN table; otherwise it goes through throwICBException. That method picks the exception
 * class from the same action code. shouldDoWork always lets block and unblock run, but throttles
 * list syncs to once per 15 minutes. getLastRunCacheKey gives the selected number as the key for
 * list syncs.
 */
package com.pelvatix.fios.voice.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.exceptions.FDVBlockCallerException;
import com.pelvatix.fios.voice.exceptions.FDVBlockedCallerListException;
import com.pelvatix.fios.voice.exceptions.FDVException;
import com.pelvatix.fios.voice.exceptions.FDVUnblockCallerException;
import com.pelvatix.fios.voice.models.FDVCResponse;
import com.pelvatix.fios.voice.models.ICBTN;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.fios.voice.parsers.GetBlockedTNList;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.linea.xml.XmlParser;
import com.pelvatix.linea.xml.XmlParserException;
import com.pelvatix.mammoth.fdv.FDVParameterException;
import com.pelvatix.mammoth.fdv.FDVRequestFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This is a task unit for fetching the blocked caller list and for blocking
 * or unblocking callers. It is used in Task Framework.
 */
public class IncomingCallBlockUnit extends BaseTaskUnit {

    /**
     * Action codes passed to the constructor. They choose the branch in doWork, the exception
     * class in throwICBException and the scheduling rule in shouldDoWork.
     */
    public static final int ACTION_GET_BLOCKED_CALLER_LIST = 0;
    public static final int ACTION_BLOCK_CALLER = 1;
    public static final int ACTION_UNBLOCK_CALLER = 2;

    /**
     * Query parameter names read from the request Uri by block and unblock. The list action takes
     * its number from Constants.selectedTN instead.
     */
    public static final String PARAM_TN = "com.pelvatix.fios.voice.tasks.PARAM_TN";
    public static final String PARAM_BLOCK_TN = "com.pelvatix.fios.voice.tasks.PARAM_BLOCK_TN";
    public static final String PARAM_BLOCK_ACTION = "com.pelvatix.fios.voice.tasks.PARAM_BLOCK_ACTION";

    private static final String className = IncomingCallBlockUnit.class
            .getSimpleName();
    /**
     * The constructor always overwrites this initial value.
     */
    private int mAction = ACTION_GET_BLOCKED_CALLER_LIST;

    public IncomingCallBlockUnit(int action) {
        mAction = action;
    }

    @Override
    public void doWork(Context context, Uri uri, Bundle params)
            throws FDVException {

        long start = 0;
        try {
            if (mAction == ACTION_BLOCK_CALLER) {
                FDVRequestFactory factory = FDVRequestFactory
                        .newInstance(context);
                String userName = User.getUserName();
                // getQueryParameter returns null for an absent parameter, and such nulls are
                // passed to the factory as they are.
                String tn = uri.getQueryParameter(PARAM_TN);
                String blockedTN = uri.getQueryParameter(PARAM_BLOCK_TN);
                HttpUriRequest request = factory.blockCaller(userName,
                        tn, blockedTN);
                DefaultHttpClient client = getSsoProtectedHttpClient(context);
                // Timing brackets only execute, matching the Duration reported on both the success
                // and error paths.
                start = System.currentTimeMillis();
                HttpResponse response = client.execute(request);
                long end = System.currentTimeMillis();
                InputStream is = response.getEntity().getContent();
                FDVCResponse blockData;
                try {
                    blockData = XmlParser.parse(is, "UTF-8",
                            FDVCResponse.class);
                } finally {
                    // Closed before the status check, because the error branch below throws and would
                    // skip a later close.
                    is.close();
                }

                if (blockData.statusCode == 0) {
                    String msg = "Transaction_successful Duration="
                            + (end - start);
                    Track.event("FDV",
                            "FDV_Transactions", className
                                    + " BlockCaller", msg);

                    // The local row mirrors the block just accepted by the server. nickName and
                    // sequenceID are set to empty strings rather than left null.
                    ICBTN blockedTNInfo = new ICBTN();
                    blockedTNInfo.blockedTN = blockedTN;
                    blockedTNInfo.nickName = "";
                    blockedTNInfo.sequenceID = "";
                    blockedTNInfo.calledTN = tn;
                    blockedTNInfo.save();

                } else {
                    // Server status codes reach throwICBException as they are, so they are tracked
                    // as events rather than as errors.
                    throwICBException(context, blockData.statusCode,
                            blockData.statusMessage, end - start);
                }

            } else if (mAction == ACTION_UNBLOCK_CALLER) {
                FDVRequestFactory factory = FDVRequestFactory
                        .newInstance(context);
                String userName = User.getUserName();
                String tn = uri.getQueryParameter(PARAM_TN);
                String blockedTN = uri.getQueryParameter(PARAM_BLOCK_TN);
                HttpUriRequest request = factory.unblockCaller(userName,
                        tn, blockedTN);
                DefaultHttpClient client = getSsoProtectedHttpClient(context);
                start = System.currentTimeMillis();
                HttpResponse response = client.execute(request);
                long end = System.currentTimeMillis();
                InputStream is = response.getEntity().getContent();
                FDVCResponse blockData;
                try {
                    blockData = XmlParser.parse(is, "UTF-8",
                            FDVCResponse.class);
                } finally {
                    is.close();
                }

                if (blockData.statusCode == 0) {
                    String msg = "Transaction_successful Duration="
                            + (end - start);
                    Track.event("FDV",
                            "FDV_Transactions", className
                                    + " UnblockCaller", msg);
                    // Removes only rows matching both numbers, so other blocks for the same called
                    // number stay stored.
                    ICBTN.deleteICBTNs("blockedTN=? AND calledTN=?",
                            blockedTN, tn);
                } else {
                    throwICBException(context, blockData.statusCode,
                            blockData.statusMessage, end - start);
                }

            } else if (mAction == ACTION_GET_BLOCKED_CALLER_LIST) {
                FDVRequestFactory factory = FDVRequestFactory
                        .newInstance(context);
                String userName = User.getUserName();
                // Relies on a number already being selected, for example by
                // GetProfileUnit.checkAndSetDefaultTN.
                String tn = Constants.selectedTN;
                HttpUriRequest request = factory.getBlockedCallers(userName, 
                        tn);
                DefaultHttpClient client = getSsoProtectedHttpClient(context);
                start = System.currentTimeMillis();
                HttpResponse response = client.execute(request);
                long end = System.currentTimeMillis();
                InputStream is = response.getEntity().getContent();
                GetBlockedTNList blockData;
                try {
                    blockData = XmlParser.parse(is,
                            "UTF-8", GetBlockedTNList.class);
                } finally {
                    is.close();
                }

                if (blockData.statusCode == 0) {
                    String msg = "Transaction_successful Duration="
                            + (end - start);
                    Track.event("FDV",
                            "FDV_Transactions", className
                                    + " GetBlockedCallerList", msg);

                    // Delete all blocked info for given TN
                    ICBTN.deleteICBTNs("calledTN=?", tn);
                    // Bulk insert ICB TNs
                    List<ICBTN> icbTNs = blockData.icbTNs;
                    // Deleting first and then inserting makes the stored list a copy of the
                    // server's list for this number only. If three rows were stored for a number
                    // and the server returns two, two remain afterwards. Rows for other numbers
                    // are untouched.
                    ICBTN.updateRecords(icbTNs, tn);

                } else {
                    throwICBException(context, blockData.statusCode,
                            blockData.statusMessage, end - start);
                }
            }
        } catch (IOException e) {
            // Local failures of any branch use the fixed code 100, which throwICBException sends
            // to Track.error with a new Exception holding the message.
            throwICBException(context, 100L,
                    e.getMessage(), System.currentTimeMillis() - start);
        } catch (FDVParameterException e) {
            throwICBException(context, 100L,
                    e.getMessage(), System.currentTimeMillis() - start);
        } catch (IllegalArgumentException e) {
            throwICBException(context, 100L,
                    e.getMessage(), System.currentTimeMillis() - start);
        } catch (XmlParserException e) {
            throwICBException(context, 100L,
                    e.getMessage(), System.currentTimeMillis() - start);
        }

    }

    /**
     * Always ends by throwing. The three branches differ only in the exception class, so the error
     * code, description and display text come from that class.
     */
    private void throwICBException(Context context, long code, String message,
            long duration) throws FDVException {
        FDVException ex = null;
        // The exception type tells the caller which operation failed: list sync, block or unblock.
        if (mAction == ACTION_GET_BLOCKED_CALLER_LIST) {
            ex = new FDVBlockedCallerListException(context, code, message);
            String msg = "ErrorCode=" + ex.errorCode
                    + " ErrorMessage=" + ex.errorDescription
                    + " DisplayError=" + ex.displayError
                    + " Duration=" + duration;
            if (code == 100L) {
                Track.error(msg, new Exception(message));
            } else {
                Track.event("VZError", "ERROR",
                        className, msg);
            }
        } else if (mAction == ACTION_BLOCK_CALLER) {
            ex = new FDVBlockCallerException(context, code, message);
            String msg = "ErrorCode=" + ex.errorCode
                    + " ErrorMessage=" + ex.errorDescription
                    + " DisplayError=" + ex.displayError
                    + " Duration=" + duration;

            if (code == 100L) {
                Track.error(msg, new Exception(message));
            } else {
                Track.event("VZError", "ERROR",
                        className, msg);
            }
        } else if (mAction == ACTION_UNBLOCK_CALLER) {
            ex = new FDVUnblockCallerException(context, code, message);
            String msg = "ErrorCode=" + ex.errorCode
                    + " ErrorMessage=" + ex.errorDescription
                    + " DisplayError=" + ex.displayError
                    + " Duration=" + duration;

            if (code == 100L) {
                Track.error(msg, new Exception(message));
            } else {
                Track.event("VZError", "ERROR",
                        className, msg);
            }
        }

        // Reached after exactly one branch has built and tracked the exception.
        throw ex;
    }

    /**
     * 900,000 ms is 15 × 60 × 1000. With lastRunInMillis 600,000 a list sync is skipped, while
     * with 900,001 it runs. Block and unblock run every time.
     */
    @Override
    public boolean shouldDoWork(Context context, Uri intent, Bundle params,
            Long lastRunInMillis) throws Exception {

        boolean shouldDoWork = false;

        // Block and Unblock always run; the blocked caller list
        // is synced only when the last run is older than 15 min

        if (mAction == ACTION_GET_BLOCKED_CALLER_LIST) {
            // 15min = 15 * 60 * 1000 = 900000 ms
            if (lastRunInMillis > 900000) {
                // Sync if it is greater than 15 min
                shouldDoWork = true;
            }

        } else {
            shouldDoWork = true;
        }

        return shouldDoWork;
    }

    /**
     * Returns the selected number for list syncs and null for block and unblock. The list sync's
     * last-run value therefore goes with the number being synced.
     */
    @Override
    public String getLastRunCacheKey(Context context, Uri intent,
            Bundle params) {
        String selectedTN = null;
        if (mAction == ACTION_GET_BLOCKED_CALLER_LIST) {
            selectedTN = Constants.selectedTN;
        }
        return selectedTN;
    }

}
