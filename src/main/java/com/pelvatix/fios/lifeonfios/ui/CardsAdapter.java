/*
 * Maps a list of Card objects onto RecyclerView rows, choosing one of six view types from each
 * card's templateId and filling the matching holder from the card's named content entries. Each
 * card's actions go into a Repeater through the nested CardActionAdapter. Tapping an action row
 * opens either an ACTION_VIEW intent or a web activity, then logs a tracking event.
 * getUnExpiredView builds a detached view for the first card with the same fill rules but the
 * non-container layouts. Order-status cards size their progress bar in a posted Runnable, after
 * layout has given the background view a width.
 */
package com.pelvatix.fios.lifeonfios.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.lifeonfios.jibe.FetchCardsUnit;
import com.pelvatix.fios.lifeonfios.model.Card;
import com.pelvatix.fios.lifeonfios.model.CardAction;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.thebe.util.WebViewUtil;
import com.pelvatix.unity.Repeater;
import com.pelvatix.util.BitmapLoader;
import com.pelvatix.util.HttpBitmapLoader;
import com.pelvatix.util.BitmapManager;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardViewHolder> {

	/**
	 * Position and wall-clock time of the last bound card, read and updated by setAnimation; with
	 * the initial -1 time, any forward position on the first bind passes the 500 ms check.
	 */
	private int lastPosition = -1;
	private long lastViewTime = -1; 
	
	private static final int displayWidth = AppUtil.getDisplayMetrics().widthPixels;

	/**
	 * The six view-type values are returned by getItemViewType and switched on in
	 * onCreateViewHolder, onBindViewHolder and getUnExpiredView, so they must stay distinct.
	 */
	private static final int CARD_VIEWTYPE_DEFAULT = 1; 

	private static final int CARD_VIEWTYPE_BILLING = 2;
	
	private static final int CARD_VIEWTYPE_REWARDS = 3;
	
	private static final int CARD_VIEWTYPE_ORDER_STATUS = 4;
	
	private static final int CARD_VIEWTYPE_SOCIAL_MEDIA = 5;
	
	private static final int CARD_VIEWTYPE_CHECKLIST = 6;
	
	/**
	 * Held by reference, so addItem's inserts also change the caller's list.
	 */
	private List<Card> cards;
	/**
	 * Static, so every constructor call overwrites it for all adapter instances.
	 */
	private static String imageBaseUri;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Only the five-argument constructor can clear this; when false, onBindViewHolder never calls
	 * setAnimation.
	 */
	private boolean animate = true;
	private Fragment fragment;

	public final BitmapLoader BITMAP_LOADER = new HttpBitmapLoader();

	/**
	 * The inflater is taken from the given context, and entry animation stays on.
	 */
	public CardsAdapter(Context context, Fragment fragment, String baseUri, List<Card> cards  ){
		this.context = context;
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
		imageBaseUri = baseUri;
		this.cards = cards;
	}

	/**
	 * Same as the four-argument constructor, plus a flag that turns the entry animation on or off.
	 */
	public CardsAdapter(Context context, Fragment fragment, String baseUri, List<Card> cards, boolean animate ){
		this.context = context;
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
		imageBaseUri = baseUri;
		this.cards = cards;
		this.animate = animate;
	}

	@Override
	public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		CardViewHolder viewHolder = null;
		View v = null;
		// A default card shows in the plain checklist container, which holds only its actions.
		switch (viewType) {
		case CARD_VIEWTYPE_DEFAULT:
			v = inflater.inflate(com.pelvatix.oxygen.R.layout.lof_checklist_container_layout, viewGroup, false);
			viewHolder = new DefaultViewHolder(v);
			break;
		case CARD_VIEWTYPE_BILLING:
			v = inflater.inflate(com.pelvatix.oxygen.R.layout.lof_billing_container_layout, viewGroup, false);
			viewHolder = new BillingViewHolder(v);
			break;
		case CARD_VIEWTYPE_REWARDS:
			v = inflater.inflate(com.pelvatix.oxygen.R.layout.lof_rewards_container_layout, viewGroup, false);
			viewHolder = new RewardsViewHolder(v);
			break;
		case CARD_VIEWTYPE_ORDER_STATUS:
			v = inflater.inflate(com.pelvatix.oxygen.R.layout.lof_order_status_container_layout, viewGroup, false);
			viewHolder = new OrderStatusViewHolder(v);
			break;
		case CARD_VIEWTYPE_SOCIAL_MEDIA:
			v = inflater.inflate(com.pelvatix.oxygen.R.layout.lof_social_media_container_layout, viewGroup, false);
			viewHolder = new SocialViewHolder(v);
			break;
		case CARD_VIEWTYPE_CHECKLIST:
			v = inflater.inflate(com.pelvatix.oxygen.R.layout.lof_checklist_container_layout, viewGroup, false);
			viewHolder = new CheckListViewHolder(v);
			break;

		}
		return viewHolder;
	}

	/**
	 * Base holder for every container layout. Each layout must contain card_switcher and
	 * card_action_container, because the constructor calls setDividerResource on the looked-up
	 * repeater and would throw NullPointerException if it were missing.
	 */
	public static class CardViewHolder extends RecyclerView.ViewHolder {

		public View container;
		public ViewSwitcher viewSwitcher;
		public Repeater actionRepeaterView;

		public CardViewHolder(View v) {
			super(v);
			container = v;
			viewSwitcher = (ViewSwitcher) v.findViewById(com.pelvatix.oxygen.R.id.card_switcher);
			actionRepeaterView = (Repeater) v.findViewById(com.pelvatix.oxygen.R.id.card_action_container);
			// The divider is set once when the holder is created, not on each bind.
			actionRepeaterView.setDividerResource(com.pelvatix.oxygen.R.layout.divider_layout);
		}
	}

	/**
	 * onBindViewHolder fills these from the BillingText, BillingAmount, EnrollText, BillingDate
	 * and EnrollIcon entries.
	 */
	public static class BillingViewHolder extends CardViewHolder {

		public TextView billingText;
		public TextView billingAmount;
		public ImageView enrollIcon;
		public TextView enrollText;
		public TextView billingDate;

		public BillingViewHolder(View v) {
			super(v);
			billingText = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.billing_text);
			billingAmount = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.billing_amount);
			enrollIcon = (ImageView) v.findViewById(com.pelvatix.oxygen.R.id.enroll_icon);
			enrollText = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.enroll_text);
			billingDate = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.billing_date);
		}
	}

	/**
	 * onBindViewHolder fills these from the RewardsTitle, RewardsPoints, RewardsText and
	 * EnrollIcon entries.
	 */
	public static class RewardsViewHolder extends CardViewHolder {

		public TextView rewardsTitle;
		public ImageView enrollIcon;
		public TextView rewardsPoints;
		public TextView rewardsText;

		public RewardsViewHolder(View v) {
			super(v);
			rewardsTitle = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.rewards_title);
			enrollIcon = (ImageView) v.findViewById(com.pelvatix.oxygen.R.id.enroll_icon);
			rewardsPoints = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.rewards_points);
			rewardsText = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.rewards_text);

		}
	}

	/**
	 * onBindViewHolder fills the title and description from text entries and the banner from a
	 * rewritten BannerImage URL.
	 */
	public static class SocialViewHolder extends CardViewHolder {

		ImageView bannerImage;
		TextView socialTitle;
		TextView socialDesc;

		public SocialViewHolder(View v) {
			super(v);
			bannerImage = (ImageView) v.findViewById(com.pelvatix.oxygen.R.id.banner_image);
			socialTitle = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.social_title);
			socialDesc = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.social_desc);
		}
	}

	/**
	 * installationPercent is the filled part of the install bar, and its width is set as a share
	 * of installationPercentBg's width. installStartImg and installEndImg mark the bar's ends.
	 */
	public static class OrderStatusViewHolder extends CardViewHolder {

		public TextView orderNumberTitle;
		public TextView orderNumber;
		public TextView installationDateTitle;
		public TextView installationDate;
		public TextView technicianArrivalTitle;
		public TextView technicianArrival;
		public TextView installationTimeTitle;
		public TextView installationTime;
		public ImageView instalationLocationMap;
		public ImageView installStartImg;
		public ImageView installEndImg;
		public ImageView installationPercent;
		public ImageView installationPercentBg;
		public View installationSliderContainer;

		public OrderStatusViewHolder(View v) {
			super(v);
			orderNumberTitle = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.order_number_title);
			orderNumber = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.order_number);
			installationDateTitle = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.installation_date_title);
			installationDate = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.installation_date);
			technicianArrivalTitle = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.technician_arrival_title);
			technicianArrival = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.technician_arrival);
			installationTimeTitle = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.installation_time_title);
			installationTime = (TextView) v.findViewById(com.pelvatix.oxygen.R.id.installation_time);
			installStartImg = (ImageView) v.findViewById(com.pelvatix.oxygen.R.id.installation_start_img);
			installEndImg = (ImageView) v.findViewById(com.pelvatix.oxygen.R.id.installation_end_img);
			installationPercent = (ImageView) v.findViewById(com.pelvatix.oxygen.R.id.installation_percent);
			// During bind the filled bar's layout params are cast to RelativeLayout.LayoutParams,
			// so in the layout it must sit inside a RelativeLayout.
			installationPercentBg = (ImageView) v.findViewById(com.pelvatix.oxygen.R.id.installation_percent_background);
			installationSliderContainer = v.findViewById(com.pelvatix.oxygen.R.id.installation_slider_container);

		}
	}

	/**
	 * Adds no views; a checklist card shows only its action rows from the base holder.
	 */
	public static class CheckListViewHolder extends CardViewHolder {

		public CheckListViewHolder(View v) {
			super(v);

		}
	}

	public static class DefaultViewHolder extends CardViewHolder {

		public DefaultViewHolder(View v) {
			super(v);

		}
	}

	/**
	 * Reads the named content entry. When the entry or its value is missing or empty, the text is
	 * left as it is, and the view is hidden only if hideOnNoData is set. Otherwise the text is set
	 * and the highlight flag is carried by the view's enabled state: true means highlighted.
	 */
	private void setCardContentText(TextView textView, Card card, String attribName, boolean hideOnNoData) {
		String contentValue = card.getContent(attribName) != null ? card.getContent(attribName).value : null;
		if(contentValue == null || contentValue.isEmpty()) {
			if(hideOnNoData) {
				textView.setVisibility(View.GONE);
			}
		} else {
			textView.setText(contentValue);
			if(card.getContent(attribName).highlight) {

				textView.setEnabled(true);
			} else {

				textView.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the file name held by the named content entry to loadImage, which sets it on imageView
	 * through the shared BitmapManager.
	 */
	private void setCardContentImage(ImageView imageView, Card card, String attribName, boolean hideOnNoData) {

		String contentValue = card.getContent(attribName) != null ? card.getContent(attribName).value : null;
		if(attribName == null || attribName.isEmpty()) {
			if(hideOnNoData) {
				imageView.setVisibility(View.GONE);
			}
		} else {
			loadImage(context, imageView, contentValue);
		}
	}

	/**
	 * True only when the entry exists with a non-empty value. Both slider branches use it as a
	 * guard, so getInstallPercent parses only values that are present.
	 */
	private boolean isInstallPercentAvailable(Card card, String attribName) {

		String contentValue = card.getContent(attribName) != null ? card.getContent(attribName).value : null;
		if(contentValue == null || contentValue.isEmpty()) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Removes every '%' and parses what is left, so "45%" gives 45.0 and "100%" gives 100.0. A
	 * missing or empty entry gives 0. A value that is not a number after stripping makes
	 * Float.parseFloat throw NumberFormatException.
	 */
	private float getInstallPercent(Card card, String attribName) {
		String contentValue = card.getContent(attribName) != null ? card.getContent(attribName).value : null;
		if(contentValue != null && !contentValue.isEmpty()) {
			String t = contentValue.replace("%", "");
			return Float.parseFloat(t);
		} 

		return 0;
	}

	/**
	 * A missing entry counts as not highlighted.
	 */
	private boolean isHighlighted(Card card, String attribName) {
		return card.getContent(attribName) != null ? card.getContent(attribName).highlight : false;
	}

	@Override
	public void onBindViewHolder(final CardViewHolder holder, final int position) {
		final Card card = cards.get(position);
		card.inflate();
		int cardViewType = getItemViewType(position);


		switch (cardViewType) {
		case CARD_VIEWTYPE_BILLING:
			// Billing and rewards pass false, so a missing field keeps its layout text and stays
			// visible. Order-status fields pass true and collapse instead.
			setCardContentText(((BillingViewHolder) holder).billingText, card, "BillingText", false);
			setCardContentText(((BillingViewHolder) holder).billingAmount, card, "BillingAmount", false);
			setCardContentText(((BillingViewHolder) holder).enrollText, card, "EnrollText", false);
			setCardContentText(((BillingViewHolder) holder).billingDate, card, "BillingDate", false);
			setCardContentImage(((BillingViewHolder) holder).enrollIcon, card, "EnrollIcon", false);


			break;
		case CARD_VIEWTYPE_REWARDS:
			setCardContentText(((RewardsViewHolder) holder).rewardsTitle, card, "RewardsTitle", false);
			setCardContentText(((RewardsViewHolder) holder).rewardsPoints, card, "RewardsPoints", false);
			setCardContentText(((RewardsViewHolder) holder).rewardsText, card, "RewardsText", false);
			setCardContentImage(((RewardsViewHolder) holder).enrollIcon, card, "EnrollIcon", false);


			break;
		case CARD_VIEWTYPE_ORDER_STATUS:
			setCardContentText(((OrderStatusViewHolder) holder).orderNumberTitle, card, "OrderNumberTitle", true);
			setCardContentText(((OrderStatusViewHolder) holder).orderNumber, card, "OrderNumber", true);
			setCardContentText(((OrderStatusViewHolder) holder).installationDateTitle, card, "InstallationDateTitle", true);
			setCardContentText(((OrderStatusViewHolder) holder).installationDate, card, "InstallationDate", true);
			setCardContentText(((OrderStatusViewHolder) holder).technicianArrivalTitle, card, "TechnicianArrivalTitle", true);
			setCardContentText(((OrderStatusViewHolder) holder).technicianArrival, card, "TechnicianArrival", true);
			setCardContentText(((OrderStatusViewHolder) holder).installationTimeTitle, card, "InstallationTimeTitle", true);
			setCardContentText(((OrderStatusViewHolder) holder).installationTime, card, "InstallationTime", true);


			// The container is made visible explicitly because a recycled holder may have been
			// hidden by an earlier bind for a card without a slider value.
			if(isInstallPercentAvailable(card, "InstallationSlider")) {
				
				((OrderStatusViewHolder) holder).installationSliderContainer.setVisibility(View.VISIBLE);
				// Highlighting enables the start image and the filled bar together.
				if(isHighlighted(card, "InstallationSlider")) {
					((OrderStatusViewHolder) holder).installStartImg.setEnabled(true);
					((OrderStatusViewHolder) holder).installationPercent.setEnabled(true);
					
				} else {
					((OrderStatusViewHolder) holder).installStartImg.setEnabled(false);
					((OrderStatusViewHolder) holder).installationPercent.setEnabled(false);
				}
				
				((OrderStatusViewHolder) holder).installationPercentBg.post(new Runnable() {
					@Override
					public void run() {
						// Runs after layout, when installationPercentBg has a measured width;
						// called directly during bind, getWidth would return 0 and the bar would
						// get no width.
						RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) ((OrderStatusViewHolder) holder).installationPercent.getLayoutParams();
						float sliderPercent = getInstallPercent(card, "InstallationSlider");
						// The end image is enabled only at exactly 100, so "100%" qualifies and
						// "99.9%" does not.
						if(sliderPercent == 100) {
							((OrderStatusViewHolder) holder).installEndImg.setEnabled(true);
							
						} else {
							((OrderStatusViewHolder) holder).installEndImg.setEnabled(false);
						}

						// Example: a 400 px background at 45 gives 400 * 45 / 100 = 180 px. At 333
						// px it gives 149.85, which the int cast truncates to 149.
						param.width = (int) ((((OrderStatusViewHolder) holder).installationPercentBg.getWidth() * sliderPercent) / 100);
						((OrderStatusViewHolder) holder).installationPercent.setLayoutParams(param);
					}
				});

			} else {
				((OrderStatusViewHolder) holder).installationSliderContainer.setVisibility(View.GONE);
			}

			break;
		case CARD_VIEWTYPE_SOCIAL_MEDIA:
			// A missing title collapses its view; a missing description only keeps its existing
			// text.
			setCardContentText(((SocialViewHolder) holder).socialTitle, card, "Title", true);
			setCardContentText(((SocialViewHolder) holder).socialDesc, card, "Description", false);

			// The banner URL is rewritten for device class and orientation before loading. A card
			// with no BannerImage entry makes this line throw NullPointerException.
			loadImage(context, ((SocialViewHolder) holder).bannerImage, getConfiguredImageUrl(card.getContent("BannerImage").value));

			break;
		case CARD_VIEWTYPE_CHECKLIST: 
			break;

		case CARD_VIEWTYPE_DEFAULT: 
			break;
		}


		// The 0 resource id is never used for inflation, because getView inflates its own row
		// layouts.
		CardActionAdapter caAdapter = new CardActionAdapter(context, 0, card, card.actions);
		holder.actionRepeaterView.setAdapter(caAdapter);

		if(animate)
			setAnimation(holder.container, position);
	}

	/**
	 * Builds a standalone view for cards.get(0) from the non-container layouts, with the same
	 * content rules as onBindViewHolder. Returns null for a null or empty list and for a default
	 * card. The view is inflated with no parent, so the caller must attach it.
	 */
	public View getUnExpiredView() {
		View view = null;

		if(cards == null || cards.size() == 0) {
			return null;
		}
		final Card card = cards.get(0);
		card.inflate();
		// The first element's indexOf is 0, so this reads the view type of position 0.
		int cardViewType = getItemViewType(cards.indexOf(card));

		switch (cardViewType) {
		case CARD_VIEWTYPE_BILLING:
			view = inflater.inflate(com.pelvatix.oxygen.R.layout.lof_billing_layout, null, false);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.billing_text), card, "BillingText", false);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.billing_amount), card, "BillingAmount", false);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.enroll_text), card, "EnrollText", false);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.billing_date), card, "BillingDate", false);
			setCardContentImage((ImageView) view.findViewById(com.pelvatix.oxygen.R.id.enroll_icon), card, "EnrollIcon", false);
			break;
		case CARD_VIEWTYPE_REWARDS:
			view = inflater.inflate(com.pelvatix.oxygen.R.layout.lof_rewards_layout, null, false);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.rewards_title), card, "RewardsTitle", false);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.rewards_points), card, "RewardsPoints", false);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.rewards_text), card, "RewardsText", false);
			setCardContentImage((ImageView) view.findViewById(com.pelvatix.oxygen.R.id.enroll_icon), card, "EnrollIcon", false);
			break;
		case CARD_VIEWTYPE_ORDER_STATUS:
			view = inflater.inflate(com.pelvatix.oxygen.R.layout.lof_order_status_layout, null, false);
			// A final copy of the view so the posted Runnable can look up the slider views.
			final View finalCardView = view;
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.order_number_title), card, "OrderNumberTitle", true);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.order_number), card, "OrderNumber", true);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.installation_date_title), card, "InstallationDateTitle", true);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.installation_date), card, "InstallationDate", true);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.technician_arrival_title), card, "TechnicianArrivalTitle", true);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.technician_arrival), card, "TechnicianArrival", true);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.installation_time_title), card, "InstallationTimeTitle", true);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.installation_time), card, "InstallationTime", true);


			// The view is freshly inflated, so the slider container keeps its layout visibility
			// and is hidden only when there is no slider value.
			if(isInstallPercentAvailable(card, "InstallationSlider")) {
				if(isHighlighted(card, "InstallationSlider")) {
					view.findViewById(com.pelvatix.oxygen.R.id.installation_start_img).setEnabled(true);
					view.findViewById(com.pelvatix.oxygen.R.id.installation_percent).setEnabled(true);
					
				} else {
					view.findViewById(com.pelvatix.oxygen.R.id.installation_start_img).setEnabled(false);
					view.findViewById(com.pelvatix.oxygen.R.id.installation_percent).setEnabled(false);
				}

				((ImageView) view.findViewById(com.pelvatix.oxygen.R.id.installation_percent_background)).post(new Runnable() {
					@Override
					public void run() {
						// Same width rule as the bound path: background width times percent over
						// 100, truncated to int, with each view looked up by id again.
						RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) ((ImageView) finalCardView.findViewById(com.pelvatix.oxygen.R.id.installation_percent)).getLayoutParams();
						float installStatus = getInstallPercent(card, "InstallationSlider");
						if(installStatus == 100){
							finalCardView.findViewById(com.pelvatix.oxygen.R.id.installation_end_img).setEnabled(true);
						
						} else {
							finalCardView.findViewById(com.pelvatix.oxygen.R.id.installation_end_img).setEnabled(false);

						}

						param.width = (int) ((((ImageView) finalCardView.findViewById(com.pelvatix.oxygen.R.id.installation_percent_background)).getWidth() * installStatus) / 100);
						((ImageView) finalCardView.findViewById(com.pelvatix.oxygen.R.id.installation_percent)).setLayoutParams(param);
					}
				});

			} else {
				(view.findViewById(com.pelvatix.oxygen.R.id.installation_slider_container)).setVisibility(View.GONE);
			}

			break;
		case CARD_VIEWTYPE_SOCIAL_MEDIA:
			view = inflater.inflate(com.pelvatix.oxygen.R.layout.lof_social_media_layout, null, false);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.social_title), card, "Title", true);
			setCardContentText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.social_desc), card, "Description", false);

			// Same banner rewrite as the bound path, and it throws NullPointerException the same
			// way if BannerImage is missing.
			loadImage(context, (ImageView) view.findViewById(com.pelvatix.oxygen.R.id.banner_image), getConfiguredImageUrl(card.getContent("BannerImage").value));

			break;
		case CARD_VIEWTYPE_CHECKLIST: 
			// A checklist card gets its layout and action rows only.
			view = inflater.inflate(com.pelvatix.oxygen.R.layout.lof_checklist_layout, null, false);
			break;

		// A default card inflates nothing, so no view is returned for it.
		case CARD_VIEWTYPE_DEFAULT: 
			return null;
		}


		// Every layout inflated above must contain card_action_container, or the next line throws
		// NullPointerException.
		Repeater actionRepeaterView = (Repeater) view.findViewById(com.pelvatix.oxygen.R.id.card_action_container);
		actionRepeaterView.setDividerResource(com.pelvatix.oxygen.R.layout.divider_layout);

		CardActionAdapter caAdapter = new CardActionAdapter(context, 0, card, card.actions);
		actionRepeaterView.setAdapter(caAdapter);

		return view;
	}

	/**
	 * pos must be between 0 and the list size, or List.add throws IndexOutOfBoundsException. The
	 * item is inserted into the shared list before both notifications go out.
	 */
	public void addItem(int pos, Card card) {
		cards.add(pos, card);
		notifyItemInserted(pos);
		notifyDataSetChanged();
	}

	/**
	 * Example: if position 6 is bound 1000 ms after position 5, it animates. Scrolling back to 4
	 * does not animate. Binding 7 only 200 ms after 6 does not animate. The last position and time
	 * are updated whether or not an animation runs.
	 */
	private void setAnimation(View viewToAnimate, int position)
	{
		long currTime = System.currentTimeMillis();
		// Animate the first two cards, and later cards when scrolling forward after a pause
		if (position == 0 || position == 1 || (position > lastPosition && currTime - lastViewTime > 500)) {
			Animation animation = AnimationUtils.loadAnimation(context, com.pelvatix.oxygen.R.anim.slide_in_bottom);
			viewToAnimate.startAnimation(animation);

		}
		lastPosition = position;
		lastViewTime = System.currentTimeMillis();
	}

	@Override
	public int getItemViewType(int position) {
		Card card = cards.get(position);

		int cardViewType = CARD_VIEWTYPE_DEFAULT;

		if (!"Default".equalsIgnoreCase(card.templateId)) {

			if ("Billing".equalsIgnoreCase(card.templateId)) {

				cardViewType = CARD_VIEWTYPE_BILLING;

			} else if ("Rewards".equalsIgnoreCase(card.templateId)) {

				cardViewType = CARD_VIEWTYPE_REWARDS;

			}
			else if ("OrderStatus".equalsIgnoreCase(card.templateId)) {

				cardViewType = CARD_VIEWTYPE_ORDER_STATUS;

			}
			else if ("SocialMedia".equalsIgnoreCase(card.templateId)) {

				cardViewType = CARD_VIEWTYPE_SOCIAL_MEDIA;

			}
			else if ("CheckList".equalsIgnoreCase(card.templateId)) {

				cardViewType = CARD_VIEWTYPE_CHECKLIST;
			}
		}

		return cardViewType;
	}

	@Override
	public int getItemCount() {
		return cards.size();
	}

	/**
	 * Supplies action rows to a card's Repeater and keeps the owning card so clicks can report its
	 * cardId. getView inflates a new row on every call.
	 */
	public static class CardActionAdapter extends ArrayAdapter<CardAction> {

		private List<CardAction> cardActions;
		private Card card;

		public CardActionAdapter(Context context, int textViewResourceId,
				Card card, List<CardAction> cardActions) {
			super(context, textViewResourceId, cardActions);
			this.card = card;
			this.cardActions = cardActions;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The action is inflated before any of its content entries are read.
			final CardAction cardAction = cardActions.get(position);
			cardAction.inflate();
			View view;
			// This match is case-sensitive, unlike getItemViewType. Any other actionTemplateId,
			// including null, gets the checklist-style row.
			if ("StandardAction".equals(cardAction.actionTemplateId)) {
				view = LayoutInflater.from(getContext()).inflate(
						com.pelvatix.oxygen.R.layout.card_action_list_item, null);

				setCardActionText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.card_action_text), cardAction, "Title");
			} else {
				view = LayoutInflater.from(getContext()).inflate(
						com.pelvatix.oxygen.R.layout.card_action_list_item_2, null);

				setCardActionText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.checklist_title), cardAction, "CheckListTitle");
				setCardActionText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.checklist_text), cardAction, "CheckListText");
				setCardActionText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.checklist_status), cardAction, "CheckListStatus");
				setCardActionText((TextView) view.findViewById(com.pelvatix.oxygen.R.id.rewards_points), cardAction, "RewardsPoints");

				// RewardsIcon and CheckListIcon entries are loaded only when the action carries them.
				if(cardAction.getContent("RewardsIcon") != null)
					loadImage(getContext(), (ImageView) view.findViewById(com.pelvatix.oxygen.R.id.rewards_icon), cardAction.getContent("RewardsIcon").value);
				if(cardAction.getContent("CheckListIcon") != null)
					loadImage(getContext(), (ImageView) view.findViewById(com.pelvatix.oxygen.R.id.checklist_icon), cardAction.getContent("CheckListIcon").value);

			}

			// A tap hands both the action and its owning card to launchAction.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					launchAction(getContext(), cardAction, card);
				}
			});

			return view;
		}

		/**
		 * Works like setCardContentText but never hides the view: a missing value leaves the row
		 * as inflated, and the highlight flag is carried by the enabled state.
		 */
		private void setCardActionText(TextView textView, CardAction cardAction, String attribName) {
			String contentValue = cardAction.getContent(attribName) != null ? cardAction.getContent(attribName).value : null;
			if(contentValue == null || contentValue.isEmpty()) {
			} else {
				textView.setText(contentValue);
				if(cardAction.getContent(attribName).highlight) {
					textView.setEnabled(true);
				} else {
					textView.setEnabled(false);
				}
			}
		}

	}

	/**
	 * Resets the FetchCardsUnit last run time before launching, then passes the action's fields
	 * on. The title falls back to "" when the action has no Title entry.
	 */
	private static void launchAction(Context context, CardAction cardAction, Card card) {

		TaskManager.resetLastRunTime(context, FetchCardsUnit.class, null);
		String title = cardAction.getContent("Title") != null ? cardAction.getContent("Title").value : "";
		launchAction(context, cardAction.actionType, title, cardAction.actionValue, cardAction.clickStream, cardAction.actionId, card.cardId);
	}
	/**
	 * "native" in any case goes to launchNativeAction; any other type, including null, opens the
	 * web activity. The event is logged only after the launch call returns.
	 */
	private static void launchAction(Context context, String actionType, String title, String actionValue, String clickStreamValue, int actionId, String cardId) {
		if ("native".equalsIgnoreCase(actionType)) {
			launchNativeAction(context, title, actionValue);
		} else {
			launchWebAction(context, title, actionValue);
		}
		logEvent(clickStreamValue, actionId, cardId);
	}

	/**
	 * Has no ActivityNotFoundException catch, unlike the native path, so a failed start propagates
	 * to the click handler and the event is not logged.
	 */
	public static void launchWebAction(Context context, String title, String actionValue) {
		Intent intent = WebViewUtil.getIntentForWebActivity(actionValue, title);
		context.startActivity(intent);
	}

	/**
	 * The parts are joined with no separator, so actionId 7 and cardId "c12" give the label
	 * "actionID-7cardID-c12".
	 */
	public static void logEvent(String clickStreamValue, int actionId, String cardId) {
		Track.event("Life_On_FiOS", "LifeOnFiOS",
				clickStreamValue, "actionID-" + actionId + "cardID-" + cardId);
		
	}

	public static void launchNativeAction(Context context, String title, String actionValue) {
		// The action value is used as a URI for ACTION_VIEW. When no app handles it, nothing
		// is launched.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(actionValue));
		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
		}

	}

	/**
	 * Every image goes through the BitmapManager from getInstance(ctx, 1) with AppUtil's loader.
	 * imageFileName is passed exactly as given.
	 */
	private static void loadImage(Context ctx, ImageView iView, String imageFileName) {

		BitmapManager bm = BitmapManager.getInstance(ctx, 1);
		bm.setBitmap(iView, AppUtil.BITMAP_LOADER, imageFileName);
	}

	/**
	 * Adds device-class and orientation suffixes before the extension. For example,
	 * "img/banner.png" on a tablet in landscape becomes "img/banner_tablet_landscape.png". A name
	 * with no extension, such as "img/banner" on a phone in portrait, becomes
	 * "img/banner_phone_portrait." with a trailing dot. Any orientation other than portrait gets
	 * "_landscape".
	 */
	private String getConfiguredImageUrl(String bannerUrl) {
		String imageUrl = null;
		boolean isTabLayout = AppUtil.isTablet(context);

		boolean isPortrait = Configuration.ORIENTATION_PORTRAIT == context.getResources()
				.getConfiguration().orientation;

		imageUrl = FilenameUtils.getFullPath(bannerUrl)+FilenameUtils.getBaseName(bannerUrl)
				+ (isTabLayout ? "_tablet" : "_phone")
				+ (isPortrait ? "_portrait" : "_landscape") + "."
				+ FilenameUtils.getExtension(bannerUrl);

		return imageUrl;
	}
}
