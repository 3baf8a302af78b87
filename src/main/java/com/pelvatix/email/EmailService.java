/*
 * Registers each email task id with a Task built from an ordered chain of units. Most chains open
 * with a network check, then single sign-on, a session time-out check, email authentication and
 * profile loading, and end with the unit for the requested operation. One SsoUnit, one
 * EmailAuthenticationUnit and one GetEmailProfileUnit instance are shared by every chain that
 * lists them, while the network-check, session and operation units are created fresh per task. The
 * sync task and the outbox delete task break from this pattern, as noted on their lines.
 */
package com.pelvatix.email;

import com.pelvatix.email.jibe.AddEmailFolderUnit;
import com.pelvatix.email.jibe.DeleteEmailFolderUnit;
import com.pelvatix.email.jibe.DeleteEmailUnit;
import com.pelvatix.email.jibe.EmailAuthenticationUnit;
import com.pelvatix.email.jibe.EmailSessionTimedOutUnit;
import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.email.jibe.ExecuteAddEmailFolderUnit;
import com.pelvatix.email.jibe.ExecuteDeleteEmailFolderUnit;
import com.pelvatix.email.jibe.ExecuteDeleteEmailUnit;
import com.pelvatix.email.jibe.ExecuteMoveEmailToFolderUnit;
import com.pelvatix.email.jibe.ExecuteSaveEmailDraftUnit;
import com.pelvatix.email.jibe.ExecuteSendEmailUnit;
import com.pelvatix.email.jibe.ExecuteUpdateEmailStatusUnit;
import com.pelvatix.email.jibe.GetEmailAttachmentUnit;
import com.pelvatix.email.jibe.GetEmailDetailsUnit;
import com.pelvatix.email.jibe.GetEmailFoldersUnit;
import com.pelvatix.email.jibe.GetEmailForFolderUnit;
import com.pelvatix.email.jibe.GetEmailIdUnit;
import com.pelvatix.email.jibe.GetEmailProfileUnit;
import com.pelvatix.email.jibe.MoveEmailToFolderUnit;
import com.pelvatix.email.jibe.SaveEmailDraftUnit;
import com.pelvatix.email.jibe.SearchEmailUnit;
import com.pelvatix.email.jibe.SendEmailUnit;
import com.pelvatix.email.jibe.UpdateEmailStatusUnit;
import com.pelvatix.jibe.Task;
import com.pelvatix.jibe.TaskServiceMultithreaded;
import com.pelvatix.jibe.UriLocator;
import com.pelvatix.jibe.units.NetCheckSilentUnit;
import com.pelvatix.jibe.units.NetCheckUnit;
import com.pelvatix.sso.SsoUnit;

public class EmailService extends TaskServiceMultithreaded
{
	@Override
	protected void onRegister(UriLocator<Task> locator)
	{
		// These three instances are passed into many Task chains, so any state they keep is shared
		// across all of those tasks.
		EmailAuthenticationUnit emailAuthenticationUnit = new EmailAuthenticationUnit();

		GetEmailProfileUnit emailProfileUnit = new GetEmailProfileUnit();

		SsoUnit ssoUnit = new SsoUnit(2);

		locator.add(EmailTaskContract.TASK_GET_EMAIL_FOLDERS, new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit,new GetEmailFoldersUnit()));
        // Same chain as the folders task above, except the network check is NetCheckSilentUnit
        // instead of NetCheckUnit.
        locator.add(EmailTaskContract.TASK_TILE_GET_EMAIL_FOLDERS, new Task(new NetCheckSilentUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit,new GetEmailFoldersUnit()));
		// GetEmailFoldersUnit follows the delete unit, so the folder-list unit also runs as part
		// of this same task.
		locator.add(EmailTaskContract.TASK_DELETE_EMAIL_FOLDER, new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit,new DeleteEmailFolderUnit(),new GetEmailFoldersUnit()));
		locator.add(EmailTaskContract.TASK_GET_EMAILS_IN_FOLDER, new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit, new GetEmailForFolderUnit()));
        // Same chain as the folder-emails task above, except the network check is
        // NetCheckSilentUnit.
        locator.add(EmailTaskContract.TASK_TILE_GET_EMAILS_IN_FOLDER, new Task(new NetCheckSilentUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit, new GetEmailForFolderUnit()));
		locator.add(EmailTaskContract.TASK_DELETE_EMAIL, new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit, new DeleteEmailUnit()));
		locator.add(EmailTaskContract.TASK_UPDATE_EMAIL_STATUS , new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit,new UpdateEmailStatusUnit()));
		// GetEmailFoldersUnit is placed ahead of GetEmailDetailsUnit, so the folder unit runs
		// before the details unit in this chain.
		locator.add(EmailTaskContract.TASK_GET_EMAIL_DETAILS , new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(),emailAuthenticationUnit, emailProfileUnit,new GetEmailFoldersUnit(),new GetEmailDetailsUnit()));
		// GetEmailIdUnit appears twice as separate instances, once before and once after
		// GetEmailForFolderUnit.
		locator.add(EmailTaskContract.TASK_GET_EMAIL_ID, new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit, new GetEmailIdUnit(),new GetEmailForFolderUnit(),new GetEmailIdUnit()));
		locator.add(EmailTaskContract.TASK_MOVE_EMAIL_TO_FOLDER , new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit, new MoveEmailToFolderUnit()));
		locator.add(EmailTaskContract.TASK_SEND_EMAIL , new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit, new SendEmailUnit()));
		locator.add(EmailTaskContract.TASK_SAVE_EMAIL_DRAFT , new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit, new SaveEmailDraftUnit()));
		locator.add(EmailTaskContract.TASK_GET_EMAIL_ATTACHMENT , new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit, new GetEmailAttachmentUnit()));
		locator.add(EmailTaskContract.TASK_SEARCH_EMAIL , new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit, new SearchEmailUnit()));
		// The sync chain has no SsoUnit; after authentication and profile it lists seven Execute
		// units in order (send, save draft, delete, move, update status, add folder, delete
		// folder) and ends with GetEmailFoldersUnit.
		locator.add(EmailTaskContract.TASK_SYNC_EMAILS, new Task(new NetCheckUnit(), new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit,new ExecuteSendEmailUnit(),new ExecuteSaveEmailDraftUnit(),new ExecuteDeleteEmailUnit(),new ExecuteMoveEmailToFolderUnit(),new ExecuteUpdateEmailStatusUnit(),new ExecuteAddEmailFolderUnit(),new ExecuteDeleteEmailFolderUnit(),new GetEmailFoldersUnit()));
		locator.add(EmailTaskContract.TASK_ADD_EMAIL_FOLDER , new Task(new NetCheckUnit(), ssoUnit, new EmailSessionTimedOutUnit(), emailAuthenticationUnit, emailProfileUnit, new AddEmailFolderUnit()));
		// Outbox delete runs DeleteEmailUnit alone, with no network check, sign-on, session or
		// authentication unit ahead of it.
		locator.add(EmailTaskContract.TASK_DELETE_EMAIL_OUTBOX , new Task(new DeleteEmailUnit()));
	}
}
