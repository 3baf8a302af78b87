/*
 * Downloads the signed-in user's profile, saves it to the local tables and picks a default phone
 * number when none is chosen yet. shouldDoWork decides whether a fetch is needed: a missing user
 * or empty phone list, or a last-run value above the 24 hour interval, forces one. Otherwise it
 * only makes sure Constants.selectedTN is set. doWork sends the request, maps the server status to
 * tracking and exceptions, and rewrites the User and Telephone rows only on status 0. Every
 * failure path leaves through throwProfileException, which logs and then throws.
 */
package com.pelvatix.fios.voice.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVService;
import com.pelvatix.fios.voice.exceptions.FDVException;
import com.pelvatix.fios.voice.exceptions.FDVLimitedAccessException;
import com.pelvatix.fios.voice.exceptions.FDVProfileException;
import com.pelvatix.fios.voice.models.MailBox;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.fios.voice.parsers.Profile;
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
 * This is a task unit for getting the User Profile. It is used in Task
 * Framework.
 */
public class GetProfileUnit extends BaseTaskUnit {

	private static final String className = GetProfileUnit.class
			.getSimpleName();
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int.
	 */
	private static final int PROFILE_REFRESH_INTERVAL = 24 * 60 * 60 * 1000; // 24
																				// hours

	@Override
	public void doWork(Context context, Uri request, Bundle params)
			throws FDVException, FDVLimitedAccessException {
		long start = System.currentTimeMillis();
		try {
			FDVRequestFactory factory = FDVRequestFactory.newInstance(context);
			HttpUriRequest uriRequest = factory
					.getUserProfile(getUserId(context));

			DefaultHttpClient client = getSsoProtectedHttpClient(context);
			// Taken right before execute, so the reported Duration covers only the network round
			// trip and not request building.
			start = System.currentTimeMillis();
			HttpResponse response = client.execute(uriRequest);
			long end = System.currentTimeMillis();
			InputStream is = response.getEntity().getContent();
			try {
			Profile profileData = XmlParser.parse(is, "UTF-8",
					Profile.class);

			long statusCode = profileData.statusCode;
			String statusMessage = profileData.statusMessage;

			// Only status 0 carries on to the save block below, because both other branches always
			// throw.
			if (statusCode == 0) { // Success
				String msg = "Transaction_successful Duration="
						+ (end - start);
				Track.event("FDV", "FDV_Transactions",
						className, msg);
			} else if (statusCode == 15) { // ACCESS LIMIT REACHED
				// SYNC_CALLS and SYNC_VOICEMAIL report a profile error.

				// All other requests need to be blocked gracefully.
				if (request.equals(FDVService.TASK_TILE_SYNC_CALLS)
						|| request.equals(FDVService.TASK_TILE_SYNC_VOICEMAIL)) {
					// FDVLimitedAccessException in the else branch carries no code or message, so
					// nothing is tracked for it here.
					throw new FDVProfileException(context, statusCode,
							statusMessage);
				} else {
					throw new FDVLimitedAccessException();
				}
			} else {
				// The server message is wrapped in an Exception only to carry its text. This call
				// never returns normally.
				throwProfileException(context, statusCode,
						(end - start), new Exception(statusMessage));
			}

			if (statusCode == 0) {
				// Wiping before saving leaves no stale rows from an earlier profile. MailBox rows
				// are deleted too but are not refilled by this unit.
				clearProfileData();

				User user = profileData.user;
				user.save();

				// Bulk update or insert phone list
				List<Telephone> telephoneList = profileData.telephones;
				Telephone.updateRecords(telephoneList);
				
				// Must run after the phone list is stored, so the first stored number can become
				// the default.
				checkAndSetDefaultTN();
			}

			} finally {
				is.close();
			}
		} catch (IOException e) {
			// Transport, request-building, argument and parse failures all use the fixed code 100,
			// which throwProfileException sends to Track.error together with the original
			// exception.
			throwProfileException(context, 100L,
					System.currentTimeMillis() - start, e);
		} catch (FDVParameterException e) {
			throwProfileException(context, 100L,
					System.currentTimeMillis() - start, e);
		} catch (IllegalArgumentException e) {
			throwProfileException(context, 100L,
					System.currentTimeMillis() - start, e);
		} catch (XmlParserException e) {
			throwProfileException(context, 100L,
					System.currentTimeMillis() - start, e);
		}
	}

	/**
	 * Builds an FDVProfileException from the code and message, tracks it and throws it. Code 100
	 * goes to Track.error with the exception, and server status codes go to Track.event under
	 * "VZError".
	 */
	private void throwProfileException(Context context, long code,
			long duration, Exception exception) throws FDVException {
		FDVProfileException ex = new FDVProfileException(context, code,
				exception.getMessage());
		String msg = "ErrorCode=" + ex.errorCode
				+ " ErrorMessage=" + ex.errorDescription
				+ " DisplayError=" + ex.displayError + " Duration="
				+ duration;
		if (code == 100L) {
			Track.error(msg, exception);
		} else {
			Track.event("VZError", "ERROR",
					className, msg);
		}
		throw ex;
	}

	/**
	 * Keeps any existing selection and does nothing when the list is null or empty. For example,
	 * with stored numbers [A, B] and selectedTN null, A becomes selected.
	 */
	private void checkAndSetDefaultTN() {
		List<Telephone> list = Telephone.getTelephoneList();
		// Select the first TN from the list as selectedTN
		if (Constants.selectedTN == null && null != list && list.size() > 0)
			Constants.selectedTN = list.get(0).Number;
	}

	/**
	 * This method is used for refreshing existing data.
	 */
	private void clearProfileData() {
		User.deleteAll();
		Telephone.deleteAll();
		MailBox.deleteAll();
	}

	/**
	 * lastRunInMillis is unboxed for the comparison. When no fetch is needed, the default number
	 * is still set from the stored list so later units have one.
	 */
	@Override
	public boolean shouldDoWork(Context context, Uri intent, Bundle params,
			Long lastRunInMillis) throws Exception {

		boolean shouldDoWork = false;

		// Get Profile API call will be made if
		// 1. Data is not available OR
		// 2. Data is older than 24hrs

		// Check if data exists in DB
		if (lastRunInMillis > PROFILE_REFRESH_INTERVAL || !isDataAvailable()) {
			shouldDoWork = true;
		} else {
			// Check and Set Default Selected TN
			checkAndSetDefaultTN();
		}

		return shouldDoWork;
	}

	/**
	 * Counts as available only when a user row exists and at least one telephone row is stored.
	 */
	private boolean isDataAvailable() {
		boolean data_exists = false;
		User user = User.getUser();
		List<Telephone> tel_list = Telephone.getTelephoneList();
		if (user != null && tel_list != null && tel_list.size() > 0) {
			data_exists = true;
		}

		return data_exists;
	}
}
