/*
 * Fragment that shows one pushed media item (text, image or video) identified by its historyId and
 * type arguments. In onCreateView the type picks the layout and whether the playback icon is
 * visible. onViewCreated starts an AtEventLoader, and its result reaches updateUI through the
 * loader callbacks. updateUI fills the views and stores the text and media URLs that the sharing
 * getters return. If the item's data marks it ended, the share and tune-in buttons inherited from
 * the base fragment are hidden.
 */
package com.pelvatix.secondscreen.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvatix.oxygen.R;
import com.pelvatix.secondscreen.service.model.AtEvent;

public class GreenRoomFragment extends SecondScreenBaseFragment implements LoaderManager.LoaderCallbacks<AtEvent>{

	/**
	 * Argument keys. The type argument must be present, since onCreateView calls equalsIgnoreCase
	 * on it.
	 */
	private static final String HISTORY_ID = "historyId";
	private static final String MEDIA_TYPE = "type";

	private String historyId;
	private String mediaType;

	ImageView mediaImage;
	ImageView mediaPlayback;
	TextView mediaText;
	FrameLayout imageLayout;

	/**
	 * These start empty, so the sharing getters return empty strings until the loader delivers
	 * data.
	 */
	private String textStr = "";
    private String imgUrl = "";
    private String greemRoomVideoUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		historyId = getArguments().getString(HISTORY_ID);
		mediaType = getArguments().getString(MEDIA_TYPE);
        View view = null;
        // Text commands use the second layout; every other type uses the first.
        if(mediaType.equalsIgnoreCase("sh_text_command")){
            view = inflater.inflate(R.layout.second_screen_green_room_fragment2, null);
        }else {
             view = inflater.inflate(R.layout.second_screen_green_room_fragment1, null);
        }
		imageLayout = (FrameLayout)view.findViewById(R.id.image_layout);
		mediaImage = (ImageView)view.findViewById(R.id.media_image);
		mediaPlayback = (ImageView)view.findViewById(R.id.media_playback);
		mediaText = (TextView)view.findViewById(R.id.media_text);
		// The play overlay is made visible only for video media, hidden for images, and left at
		// the layout's default for other types.
		if(mediaType.equalsIgnoreCase("sh_img")){
			mediaPlayback.setVisibility(View.GONE);
		}else if(mediaType.equalsIgnoreCase("sh_media")){
			mediaPlayback.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The loader id is the hashCode of "4000" plus historyId, so fragments for different items
		// get distinct ids unless the hashes collide. onDetach rebuilds the same id to destroy the
		// loader.
		getActivity().getSupportLoaderManager().initLoader(("4000" + historyId).hashCode(), null, this);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// This must stay the same expression as the initLoader call, or the loader is not the one
		// destroyed.
		getActivity().getSupportLoaderManager().destroyLoader(("4000" + historyId).hashCode());
	}

	@Override
	public Loader<AtEvent> onCreateLoader(int id, Bundle args) {
		// Uses the application context so the loader does not keep a reference to the activity.
		return new AtEventLoader(getActivity().getApplicationContext(), historyId);
	}

	@Override
	public void onLoadFinished(Loader<AtEvent> loader, AtEvent atEvent) {
		updateUI(atEvent);		
	}

	@Override
	public void onLoaderReset(Loader<AtEvent> loader) {
		//do nothing
	}

    /**
     * Fills the views according to mediaType; a null result leaves every view untouched.
     */
    private void updateUI(AtEvent data) {
        if(data != null) {
            JsonObject dataObject = data.data;
            if(mediaType.equalsIgnoreCase("sh_text_command")){
                // Missing or JSON-null text yields an empty string.
                textStr = dataObject.get("text") != null && !dataObject.get("text").isJsonNull() ? dataObject.get("text").getAsString() : "";
                mediaText.setText(textStr);
            }else if(mediaType.equalsIgnoreCase("sh_img")){
                textStr = dataObject.get("text") != null && !dataObject.get("text").isJsonNull() ? dataObject.get("text").getAsString() : "";
                //If text is not empty, show textview
                if(!TextUtils.isEmpty(textStr)){
                    mediaText.setText(textStr);
                    mediaText.setVisibility(View.VISIBLE);
                }else{
                    mediaText.setVisibility(View.GONE);
                }
                // The image URL joins basePath, filename, ".medium." and ext; for example "p/",
                // "a" and "jpg" give "p/a.medium.jpg".
                if(dataObject.has("base") && !dataObject.get("base").isJsonNull()) {
                    JsonObject imageObject = dataObject.get("base").getAsJsonObject();
                    if(imageObject.has("basePath") && imageObject.has("filename") && imageObject.has("ext")){
                        imgUrl = imageObject.get("basePath").getAsString() + imageObject.get("filename").getAsString() +
                                ".medium." + imageObject.get("ext").getAsString();
                        loadImage(mediaImage, imgUrl, false, false);
                    }
                }
            }else if(mediaType.equalsIgnoreCase("sh_media")){
                textStr = dataObject.get("text") != null && !dataObject.get("text").isJsonNull() ? dataObject.get("text").getAsString() : "";
                //If text is not empty, show textview
                if(!TextUtils.isEmpty(textStr)){
                    mediaText.setText(textStr);
                    mediaText.setVisibility(View.VISIBLE);
                }else{
                    mediaText.setVisibility(View.GONE);
                }
                // Video items need a video URL. The splash image is read only when a video exists,
                // and if basePath, filename or ext is missing nothing is loaded.
                if(dataObject.has("video")) {
                    greemRoomVideoUrl = dataObject.get("video").getAsString();
                    if(dataObject.has("splash")) {
                        JsonObject imageObject = dataObject.get("splash").getAsJsonObject();
                        if(imageObject.has("basePath") && imageObject.has("filename") && imageObject.has("ext")){
                            String greemRoomImageUrl = imageObject.get("basePath").getAsString() + imageObject.get("filename").getAsString() +
                                    ".medium." + imageObject.get("ext").getAsString();
                            loadVideo(mediaImage, greemRoomImageUrl, greemRoomVideoUrl, true);
                        }
                    }
                }
            }

            String endStr = dataObject.get("end") != null && !dataObject.get("end").isJsonNull() ? dataObject.get("end").getAsString() : "";
            // Only the exact lower-case string "true" hides the buttons; any other value, or a
            // missing one, leaves them as they are.
            if(!TextUtils.isEmpty(endStr) &&endStr.equals("true")){
                tweetButton.setVisibility(View.GONE);
                tuneToTVButton.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    protected String getTwitterText() {
    	// The shared text is the item's text, or empty.
    	return !TextUtils.isEmpty(textStr) ? textStr : "";
    }

    @Override
    protected String getChannelNumber() {
        return null;
    }

    @Override
    protected String getTwitterMedia() {
    	// Prefers the image URL, then the video URL, and otherwise returns empty.
    	return !TextUtils.isEmpty(imgUrl) ? imgUrl : !TextUtils.isEmpty(greemRoomVideoUrl) ? greemRoomVideoUrl : "";
    }
}
