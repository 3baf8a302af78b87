/*
 * Turns the mail described by the task URI into an Outbox entry and queues it for sending. The new
 * EmailOutbox is built from the URI and gets the profile's default from-address as sender. It is
 * then saved, a send action is recorded in EmailAction, and observers of both tables are notified.
 * Any failure is printed, reported through Track.error and rethrown as EmailException.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.model.AddressInfo;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailOutbox;
import com.pelvatix.email.model.EmailUserProfile;
import com.pelvatix.jibe.units.BaseTaskUnit;

/**
 * This unit sends an email on the outgoing folder.
 */
public class SendEmailUnit extends BaseTaskUnit {

  @Override
  public synchronized void doWork(Context con, Uri u, Bundle data)
      throws Exception {
    try {
      String mailId = u.getQueryParameter("oMailId");
      String folderId = u.getQueryParameter("oFolderId");
      // For a mail already in Outbox, its type 4 action (the type markEmailForSend writes) and its
      // stored copy are removed first, so only the rebuilt copy and one send action remain.
      if ("Outbox".equals(folderId)) {
        EmailAction.deleteAction(folderId, mailId, 4);
        new EmailOutbox().deleteEmail(folderId, mailId);
      }
      EmailUserProfile uProfile = EmailUserProfile.getInstance(con);
      EmailOutbox email = new EmailOutbox(u, false);
      email.sender = new AddressInfo(uProfile.defFromAddress, "");
      // The folder is forced to Outbox whatever the URI said, so markEmailForSend records the
      // action under the folder the mail was just saved in.
      email.folderId = "Outbox";
      new EmailOutbox().saveEmail(email);
      EmailAction.markEmailForSend(con, email.mailId, email.folderId);
      con.getContentResolver().notifyChange(ContentProvider.createUri(EmailAction.class, null), null);
      con.getContentResolver().notifyChange(ContentProvider.createUri(EmailOutbox.class, null), null);
    } catch (Exception ex) {
      ex.printStackTrace();
      Track.error("EMAIL, Email_Send_Email", ex);
      throw new EmailException();
    }
  }
}
