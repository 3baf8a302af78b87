/*
 * Registers every voice background job with the task service, binding each task URI to an ordered
 * chain of units. Most chains start with a network check, then single sign-on and SSO cleanup, and
 * only after those come the profile, call sync and contact-matching units. The GetProfileUnit,
 * CallSyncUnit and SsoUnit instances are created once and reused by several tasks, so any state
 * they hold is shared among those tasks.
 */
package com.pelvatix.fios.voice;

import android.net.Uri;

import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.fios.voice.tasks.CallSyncUnit;
import com.pelvatix.fios.voice.tasks.DownloadVoiceMailUnit;
import com.pelvatix.fios.voice.tasks.GetProfileUnit;
import com.pelvatix.fios.voice.tasks.IncomingCallBlockUnit;
import com.pelvatix.fios.voice.tasks.MarkCallsAsReadUnit;
import com.pelvatix.fios.voice.tasks.MessageSyncUnit;
import com.pelvatix.fios.voice.tasks.RenewVoicemailUnit;
import com.pelvatix.fios.voice.tasks.ReverseLookupUnit;
import com.pelvatix.fios.voice.tasks.SSOCleanupUnit;
import com.pelvatix.jibe.Task;
import com.pelvatix.jibe.TaskServiceMultithreaded;
import com.pelvatix.jibe.UriLocator;
import com.pelvatix.jibe.units.NetCheckSilentUnit;
import com.pelvatix.jibe.units.NetCheckUnit;
import com.pelvatix.sso.SsoUnit;

public class FDVService extends TaskServiceMultithreaded {
	public static final Uri TASK_SYNC_CALLS = Uri.parse("task://com.pelvatix.fios.voice/synccalls");
	public static final Uri TASK_SYNC_VOICEMAIL = Uri.parse("task://com.pelvatix.fios.voice/syncvm");

	public static final Uri TASK_DOWNLOAD_VOICEMAIL = Uri.parse("task://com.pelvatix.fios.voice/downloadvm");
	public static final Uri TASK_BLOCK_CALLER = Uri.parse("task://com.pelvatix.fios.voice/blockcaller");
	public static final Uri TASK_UNBLOCK_CALLER = Uri.parse("task://com.pelvatix.fios.voice/unblockcaller");
	public static final Uri TASK_RENEW_VOICEMAIL = Uri.parse("task://com.pelvatix.fios.voice/renewvm");
	public static final Uri TASK_DEVICE_CONTACTS_SYNC = Uri.parse("task://com.pelvatix.fios.voice/device_contacts_sync");
	public static final Uri TASK_REFRESH_ICB_LIST = Uri.parse("task://com.pelvatix.fios.voice/refresh_icb_list");
	public static final Uri TASK_GET_PROFILE = Uri.parse("task://com.pelvatix.fios.voice/get_profile");

	public static final Uri TASK_TILE_SYNC_CALLS = Uri.parse("task://com.pelvatix.fios.voice/tile/synccalls");
	public static final Uri TASK_TILE_SYNC_VOICEMAIL = Uri.parse("task://com.pelvatix.fios.voice/tile/syncvm");

	/**
	 * TASK_DEVICE_CONTACTS_SYNC, registered last, has no network or SSO units, so it only
	 * rematches calls and messages already stored locally against the address book.
	 */
	@Override
	protected void onRegister(UriLocator<Task> u) {
		/*
		 * Add all tasks in the Task Service.
		 */
		GetProfileUnit pu = new GetProfileUnit();
		CallSyncUnit callSync = new CallSyncUnit(true);
		SsoUnit sso = new SsoUnit();

		// ContactSync comes after callSync so that it matches the call rows that sync just stored;
		// IncomingCallBlockUnit(0) and MarkCallsAsReadUnit then finish the full, non-tile run.
		u.add(
		        TASK_SYNC_CALLS,
		        new Task(new NetCheckUnit(), sso, new SSOCleanupUnit(), pu, callSync,
		                new ContactSync<Call>(ContactSync.SYNC_TYPE.SYNC_CALL),
		                new IncomingCallBlockUnit(0),
		                new MarkCallsAsReadUnit()));

		// Tile variants use the silent network check and stop after contact matching, leaving out
		// IncomingCallBlockUnit and, for calls, MarkCallsAsReadUnit.
		u.add(
		        TASK_TILE_SYNC_CALLS,
		        new Task(new NetCheckSilentUnit(), sso, new SSOCleanupUnit(), pu, callSync,
		                new ContactSync<Call>(ContactSync.SYNC_TYPE.SYNC_CALL)));

		// Voicemail sync also runs callSync before MessageSyncUnit and ReverseLookupUnit, then
		// matches the messages against device contacts.
		u.add(TASK_SYNC_VOICEMAIL, new Task(new NetCheckUnit(), sso, new SSOCleanupUnit(), pu, callSync, new MessageSyncUnit(), new ReverseLookupUnit(),
		        new ContactSync<Message>(ContactSync.SYNC_TYPE.SYNC_MESSAGES),
		        new IncomingCallBlockUnit(0)));

		u.add(TASK_TILE_SYNC_VOICEMAIL, new Task(new NetCheckSilentUnit(), sso, new SSOCleanupUnit(), pu, callSync, new MessageSyncUnit(), new ReverseLookupUnit(),
		        new ContactSync<Message>(ContactSync.SYNC_TYPE.SYNC_MESSAGES)));

		u.add(TASK_GET_PROFILE, new Task(new NetCheckUnit(), sso, new SSOCleanupUnit(), pu));

		u.add(TASK_DOWNLOAD_VOICEMAIL, new Task(new NetCheckUnit(), sso, new SSOCleanupUnit(), new DownloadVoiceMailUnit()));

		// register blockcaller task.
		u.add(TASK_BLOCK_CALLER, new Task(new NetCheckUnit(), sso, new SSOCleanupUnit(), new IncomingCallBlockUnit(1)));

		// register unblock caller task.
		u.add(TASK_UNBLOCK_CALLER, new Task(new NetCheckUnit(), sso, new SSOCleanupUnit(), new IncomingCallBlockUnit(2)));

		// regsiter renew voicemail task.
		u.add(TASK_RENEW_VOICEMAIL, new Task(new NetCheckUnit(), sso, new SSOCleanupUnit(), new RenewVoicemailUnit()));

		// The ICB list refresh passes 0 to IncomingCallBlockUnit, the same argument the sync tasks
		// use, while block and unblock pass 1 and 2. This chain has no SSOCleanupUnit.
		u.add(TASK_REFRESH_ICB_LIST, new Task(new NetCheckUnit(), sso, new IncomingCallBlockUnit(0)));

		// register device level sync.
		u.add(TASK_DEVICE_CONTACTS_SYNC,
		        new Task(new ContactSync<Call>(ContactSync.SYNC_TYPE.SYNC_CALL),
		                new ContactSync<Message>(ContactSync.SYNC_TYPE.SYNC_MESSAGES)));

	}
}
