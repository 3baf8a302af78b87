/*
 * Confirmation screen before live streaming. Cancel sends one control message through the shared
 * ConnectionManager and closes the host activity. Stream sends another, launches
 * LiveStreamActivity for a result and then closes the host. A SOCKET_DISCONNECTION_ERROR result
 * from the stream shows an error toast.
 */
package com.pelvatix.livesupport.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.livesupport.LiveSupportConstants;
import com.pelvatix.livesupport.io.ConnectionManager;
import com.pelvatix.oxygen.R;

public class LiveVideoWarningFragment extends LiveSupportBaseFragment implements View.OnClickListener {
    private Button streamNowBtn;
    private View cancelBtn;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Track.event("LIVESUPPORT", "Livesupport_LiveVideo_Warning_screen", 
                "Livesupport_Confirmation_Screen_Launch",
                null);
        View v = inflater.inflate(R.layout.smart_cam_live_video_warn, container, false);
        streamNowBtn = (Button)v.findViewById(R.id.stream_video);
        // Cast to Button but stored as a View, since only a click listener is attached.
        cancelBtn = (Button)v.findViewById(R.id.btnCancel);
        streamNowBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        return v;
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnCancel: 
                // The control message goes out before the host closes, while the shared connection
                // is still in use.
                ConnectionManager.getInstance().sendControlMessage("8");
                Track.event("LIVESUPPORT", "Livesupport_LiveVideo_Warning_screen", 
                        "Livesupport_Cancel_Btn_Click",
                        null);
                if (isFragmentAvailable()) {
                    getActivity().finish();
                }
                break;
            case R.id.stream_video:
                ConnectionManager.getInstance().sendControlMessage("4");
                Track.event("LIVESUPPORT", "Livesupport_LiveVideo_Warning_screen", 
                        "Livesupport_StartNow_Btn_Click",
                        null);
                // Starts the stream screen before finishing, so LiveStreamActivity opens from this
                // host activity.
                launchLiveStream();
                if (isFragmentAvailable()) {
                    getActivity().finish();
                }
                break;
        }
    }
    /**
     * Left empty because this screen opens only after the connection is already up.
     */
    @Override
    public void onConnected() {
    }
    private void launchLiveStream() {
        Intent intent = new Intent(getActivity(), LiveStreamActivity.class);
        startActivityForResult(intent, LiveSupportConstants.STREAM_LIVE_VIDEO);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a disconnection result from the stream request gets a toast; any other result is
        // ignored.
        if (requestCode == LiveSupportConstants.STREAM_LIVE_VIDEO && resultCode == LiveSupportConstants.SOCKET_DISCONNECTION_ERROR) {
            Toast.makeText(getActivity(), getString(R.string.smartcam_error_msg), Toast.LENGTH_SHORT).show();
        }
    }
}
