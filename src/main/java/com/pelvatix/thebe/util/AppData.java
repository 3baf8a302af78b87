/*
 * One-time data setup for the app. init registers the persistent model classes with ActiveAndroid,
 * then registers content observers for email actions and device contacts, initialises
 * Bhr4Services, and finally requests the background contact sync task. The steps run in that order
 * on the calling thread, so every model class is registered before the observers, services and
 * task are set up. A failure to request the sync task is logged and swallowed, while an exception
 * from any earlier step propagates out of init.
 */
package com.pelvatix.thebe.util;

import android.content.Context;
import android.os.Handler;
import android.provider.ContactsContract;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.bhr4.models.Request;
import com.pelvatix.bhr4.models.Router;
import com.pelvatix.bhr4.models.RuleInfo;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.models.Wps;
import com.pelvatix.bhr4.services.Bhr4Services;
import com.pelvatix.email.data.sync.EmailActionObserver;
import com.pelvatix.email.model.AddressInfo;
import com.pelvatix.email.model.Attachment;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailDetail;
import com.pelvatix.email.model.EmailFolder;
import com.pelvatix.email.model.EmailOutbox;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.email.model.EmailUserProfile;
import com.pelvatix.fios.lifeonfios.model.ActionContent;
import com.pelvatix.fios.lifeonfios.model.Card;
import com.pelvatix.fios.lifeonfios.model.CardAction;
import com.pelvatix.fios.lifeonfios.model.CardContent;
import com.pelvatix.fios.lifeonfios.model.CardData;
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.ICBTN;
import com.pelvatix.fios.voice.models.MailBox;
import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.fios.voice.models.SyncAction;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.fios.wifi.model.WifiData;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.livesupport.model.StreamPref;
import com.pelvatix.myservices.model.AccountAction;
import com.pelvatix.myservices.model.MyServices;
import com.pelvatix.myservices.model.ProductAction;
import com.pelvatix.myservices.model.SubAction;
import com.pelvatix.notifications.model.NotificationInbox;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.persona.model.NavGroup;
import com.pelvatix.persona.model.Persona;
import com.pelvatix.remote.model.STBSelect;
import com.pelvatix.remote.model.SetTopBox;
import com.pelvatix.rewards.service.model.AccountActivity;
import com.pelvatix.rewards.service.model.AccountInfoResponse;
import com.pelvatix.rewards.service.model.Campaign;
import com.pelvatix.rewards.service.model.Cart;
import com.pelvatix.rewards.service.model.FAQResponse;
import com.pelvatix.rewards.service.model.Product;
import com.pelvatix.rewards.service.model.RewardsSummary;
import com.pelvatix.secondscreen.service.model.AtEvent;
import com.pelvatix.secondscreen.service.model.SocialEvent;
import com.pelvatix.socialtv.model.TrendingShow;
import com.pelvatix.support.model.ContactUsResponse;
import com.pelvatix.support.model.SupportItem;
import com.pelvatix.support.model.SupportResponse;
import com.pelvatix.support.search.model.SearchAppResponse;
import com.pelvatix.thebe.addressbook.model.ContactInfo;
import com.pelvatix.twitter.model.FavoriteTwitterStatus;
import com.pelvatix.twitter.model.FollowerTwitterUser;
import com.pelvatix.twitter.model.FollowingTwitterUser;
import com.pelvatix.twitter.model.HomeTwitterStatus;
import com.pelvatix.twitter.model.MentionTwitterStatus;
import com.pelvatix.twitter.model.SearchTwitterStatus;
import com.pelvatix.twitter.model.TwitterStatus;
import com.pelvatix.twitter.model.TwitterUser;
import com.pelvatix.twitter.model.UserProfile;
import com.pelvatix.twitter.model.UserTwitterStatus;

public class AppData {

	/**
	 * Must run on a thread with a Looper, because setupContentURIs builds Handlers with the
	 * no-argument constructor, which throws otherwise; a second call would register a second pair
	 * of observers.
	 */
	public static void init(Context ctx) {
		registerModels();
		setupContentURIs(ctx);
		Bhr4Services.init(ctx);
		startupTasks(ctx); // running a background task manager
	
	}
	
	/**
	 * notifyForDescendants is true, so each observer also fires for changes under any URI below
	 * the one given, such as a single row's URI; the new Handler delivers onChange on the calling
	 * thread.
	 */
	private static void setupContentURIs(Context ctx) {
		// Registers an OBSERVER that fires when the ContentProvider model changes,
		// and we need to sync back and forth with local data.
		ctx.getContentResolver().registerContentObserver(
				ContentProvider.createUri(EmailAction.class, null), true,
				new EmailActionObserver(ctx, new Handler()));
		// Watches the system contacts provider, so edits made in other apps trigger it as well as
		// the app's own.
		ctx.getContentResolver().registerContentObserver(
				ContactsContract.Contacts.CONTENT_URI, true,
				new ContactsActionObserver(ctx, new Handler()));
	}

	/**
	 * Models are registered in feature groups, nested model classes listed on their own; the
	 * MyServices Product is written fully qualified because the simple name Product is already
	 * bound to the rewards model import.
	 */
	private static void registerModels() {

		// Email Stuff
		ActiveAndroid.register(EmailAction.class, AddressInfo.class,
				EmailFolder.class, Email.class, EmailUserProfile.class,
				EmailOutbox.class, EmailSearch.class, EmailDetail.class,
				Attachment.class);

		// Voice Stuff
		ActiveAndroid.register(Call.class, ICBTN.class, MailBox.class,
				Message.class, SyncAction.class, Telephone.class, User.class);

		// Contacts
		ActiveAndroid.register(ContactInfo.class);

		// Persona Stuff
		ActiveAndroid.register(Persona.class, DashBoard.class,
				Persona.Navigation.class, NavGroup.class, NavGroup.NavItem.class,DashBoard.TileInfo.class);
		// Social
		ActiveAndroid.register(UserProfile.class, TwitterStatus.class,
				TwitterUser.class, HomeTwitterStatus.class,
				UserTwitterStatus.class, MentionTwitterStatus.class,
				SearchTwitterStatus.class, FavoriteTwitterStatus.class,
				FollowerTwitterUser.class, FollowingTwitterUser.class);

		// S2S
		ActiveAndroid.register(SocialEvent.class, AtEvent.class);

		// Rewards
		ActiveAndroid.register(AccountActivity.class,
				AccountActivity.Activity.class,
				AccountActivity.RedemptionOrRewards.class,
				AccountActivity.Expiry.class, AccountActivity.Item.class,
				AccountInfoResponse.class, AccountInfoResponse.AccountInfo.Owner.class,
				AccountInfoResponse.AccountInfo.ShippingAddress.class,
				Campaign.class, Campaign.Item.class, Product.class,
				Product.Item.class, Product.Option.class,
				RewardsSummary.class, Campaign.class, Cart.class,
				FAQResponse.class, FAQResponse.FAQ.class,
				RewardsSummary.Equity.class);
		ActiveAndroid.register(TrendingShow.class);

		// Remote set-top box models and the live support stream preference each get their own
		// register call.
		ActiveAndroid.register(SetTopBox.class);
		ActiveAndroid.register(STBSelect.class);
		ActiveAndroid.register(StreamPref.class);

		// MyServices
		ActiveAndroid.register(MyServices.class,
				com.pelvatix.myservices.model.Product.class,
				AccountAction.class, ProductAction.class,
				SubAction.class);

		// Notification
		ActiveAndroid.register(NotificationInbox.class);

		// WiFi
		ActiveAndroid.register(WifiData.class);

		// Support, contact-us and in-app search response models, with their nested group, item,
		// result and synonym types.
		ActiveAndroid.register(SupportResponse.class,
				SupportResponse.SupportGroup.class, SupportItem.class,
				ContactUsResponse.class, ContactUsResponse.Item.class,
				SearchAppResponse.class, SearchAppResponse.AppSearchResulItem.class,
				SearchAppResponse.AppSearchSynonym.class);

		// Bhr4
		ActiveAndroid.register(Device.class, Pass.class, Request.class,
				Router.class, RuleInfo.class, Wifi.class, Wps.class);
		
		// Card models from the lifeonfios package are registered last, after the Bhr4 router
		// models.
		ActiveAndroid.register(CardData.class, Card.class, CardAction.class,
				CardContent.class, ActionContent.class);
	}

	/**
	 * Any exception while requesting the contact sync is reported through Track.error with the
	 * task id in the message and printed, so init still returns normally.
	 */
	private static void startupTasks(Context ctx) {
		// Load contacts in background
		try {
			// Uses requestTaskExecution2, whereas StartUpActivity requests its startup task
			// through requestTaskExecution.
			TaskManager.requestTaskExecution2(ctx,
					AppTaskContract.TASK_SYNC_CONTACTS);
		} catch (Exception e) {
			Track.error("Error running task ["
					+ AppTaskContract.TASK_SYNC_CONTACTS + "]", e);
			e.printStackTrace();
		}
		
	}
	

}
