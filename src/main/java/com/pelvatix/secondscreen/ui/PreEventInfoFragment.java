/*
 * Shows a pre-event info screen: the event image, the event name and a reminder button.
 * onCreateView takes the "eventId" argument, gets the SocialEvent from EventManager and passes its
 * imgPreEventDashUrl to the shared BitmapManager, which loads it into the image view. Tapping the
 * button shows a toast and finishes the host activity.
 */
package com.pelvatix.secondscreen.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.oxygen.R;
import com.pelvatix.secondscreen.service.model.EventManager;
import com.pelvatix.secondscreen.service.model.SocialEvent;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.BitmapManager;

public class PreEventInfoFragment extends SherlockFragment {
	BitmapManager bitmapManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.second_screen_info_fragment, null);
		
		final ImageView eventImage = (ImageView) view.findViewById(R.id.event_image);
		final TextView eventDetail = (TextView) view.findViewById(R.id.event_info);
		final Button btnSendReminder=(Button)view.findViewById(R.id.send_reminder);
		btnSendReminder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
							Toast.makeText(getActivity(), "Reminder has been sent",Toast.LENGTH_LONG).show();
							getActivity().finish();
						}
		});
		// The manager is obtained with the application context.
		bitmapManager =BitmapManager.getInstance(getActivity().getApplicationContext(), 1);
		// Requires an "eventId" argument; missing arguments or an unknown event throw here, before
		// the view is returned.
		String eventId = getArguments().getString("eventId");
		SocialEvent event = EventManager.getEvent(eventId);
		
		String imgUrl = event.imgPreEventDashUrl;
		bitmapManager.setBitmap(eventImage, AppUtil.BITMAP_LOADER, imgUrl);

		eventDetail.setText(event.name);
		
		return view;
	}

}
