/*
 * Binds each cursor row to a list item for one social event. newView inflates the row layout and
 * stores a ViewHolder of its child views as the view's tag, and bindView reads that holder back.
 * bindView rebuilds a SocialEvent from the current row and fills in its title and HTML
 * description. Whether the event is live, past or future decides which of the three action buttons
 * shows and which image URL is loaded. Each button forwards its click to the EventListener with
 * that row's event.
 */
package com.pelvatix.socialtv.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvatix.oxygen.R;
import com.pelvatix.secondscreen.service.model.SocialEvent;
import com.pelvatix.util.BitmapLoader;
import com.pelvatix.util.HttpBitmapLoader;
import com.pelvatix.util.BitmapManager;

/**
 * Starts with no cursor, so rows appear only once a cursor is handed to the adapter later.
 */
public class EventListCursorAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	private EventListener eventListener;
	
	private String actionPastStr;
	private String actionLiveStr;
	private String actionFutureStr;

	/**
	 * Caches the findViewById lookups so that rebinding a recycled row view does not search the
	 * layout again.
	 */
	static class ViewHolder {
		ImageView eventImage;
		TextView eventTitle;
		TextView eventDesc;
		Button eventActionLive;
		Button eventActionPast;
		Button eventActionFuture;
	}

	public EventListCursorAdapter(Context context) {
		// A null cursor with auto-requery off means the data arrives later through the
		// CursorAdapter cursor-swapping methods.
		super(context, null, false);
		// The three action labels are read from resources once here, so bindView does not look
		// them up for every row.
		actionPastStr = context.getResources().getString(R.string.event_past_action_string);
		actionLiveStr = context.getResources().getString(R.string.event_live_action_string);
		actionFutureStr = context.getResources().getString(R.string.event_future_action_string);
	}

	public EventListCursorAdapter(Context context, EventListener l) {
		super(context, null, false);
		eventListener = l;
		actionPastStr = context.getResources().getString(R.string.event_past_action_string);
		actionLiveStr = context.getResources().getString(R.string.event_live_action_string);
		actionFutureStr = context.getResources().getString(R.string.event_future_action_string);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
				
		final SocialEvent evt = new SocialEvent();
		// A new SocialEvent is built on every bind; the click listeners below capture it as final,
		// so each click reports the event of the row as last bound.
		evt.loadFromCursor(cursor, true);

		holder.eventTitle.setText(evt.name);
		// LinkMovementMethod makes links in the HTML text from Html.fromHtml respond to taps
		// instead of showing as inert styled text.
		holder.eventDesc.setMovementMethod(LinkMovementMethod.getInstance());
		holder.eventDesc.setText(Html.fromHtml(evt.about));
		String imageUrl = null;
		
		// The checks run in order live, past, future, so the first true one wins. If none is true,
		// the button visibilities stay as the recycled view had them and imageUrl stays null.
		if (evt.isLive()) {
			holder.eventActionLive.setText(actionLiveStr);
			holder.eventActionLive.setVisibility(View.VISIBLE);
			holder.eventActionFuture.setVisibility(View.GONE);
			holder.eventActionPast.setVisibility(View.GONE);
			imageUrl =  evt.imgDuringEventCalUrl;
		} else if (evt.isPastEvent()) {
			holder.eventActionPast.setText(actionPastStr);
			holder.eventActionLive.setVisibility(View.GONE);
			holder.eventActionFuture.setVisibility(View.GONE);
			holder.eventActionPast.setVisibility(View.VISIBLE);
			imageUrl =  evt.imgPostEventCalUrl;
		} else if (evt.isFutureEvent()) {
			holder.eventActionFuture.setText(actionFutureStr);
			holder.eventActionLive.setVisibility(View.GONE);
			holder.eventActionFuture.setVisibility(View.VISIBLE);
			holder.eventActionPast.setVisibility(View.GONE);
			imageUrl =  evt.imgPreEventCalUrl;
		}
		
		// The same image view is rebound each time a row is recycled, so the URL chosen above
		// replaces the image of the previous row.
		BitmapManager bitmapManager = BitmapManager.getInstance(context,1);
		bitmapManager.setBitmap(holder.eventImage,BITMAP_LOADER, imageUrl);
		
		// Listeners are set again on every bind because a recycled view would otherwise still
		// point at the event of its earlier row.
		holder.eventActionLive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				eventListener.launchEvent(evt);
				
			}
		});
		
		holder.eventActionPast.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				eventListener.launchEvent(evt);
				
			}
		});
		
		holder.eventActionFuture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				eventListener.launchEvent(evt);
				
			}
		});

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		// The inflater is fetched again on every call from the context passed in.
		mInflater = LayoutInflater.from(context);

		View view = mInflater.inflate(R.layout.second_screen_event_listitem,
				null);
		ViewHolder holder = new ViewHolder();
		view.setTag(holder);

		holder.eventImage = (ImageView)view.findViewById(R.id.event_image);
		holder.eventTitle = (TextView)view.findViewById(R.id.event_title);
		holder.eventDesc = (TextView) view.findViewById(R.id.event_desc);
		holder.eventActionLive = (Button) view.findViewById(R.id.event_action_live);
		holder.eventActionPast = (Button) view.findViewById(R.id.event_action_past);
		holder.eventActionFuture = (Button) view.findViewById(R.id.event_action_future);
		return view;
	}
	
	public static interface EventListener {
		public void launchEvent(SocialEvent evt);

	}

	/**
	 * Opens a new HttpClient per image, buffers the entity and returns it as a stream; the caller
	 * reads and closes it.
	 */
	public final BitmapLoader BITMAP_LOADER = new HttpBitmapLoader();
}
