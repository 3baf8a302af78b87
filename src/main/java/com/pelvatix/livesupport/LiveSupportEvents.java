/*
 * String names for the live support screens and events, grouped as one category, screen labels,
 * event names and success or failure values; the class holds constants only.
 */
package com.pelvatix.livesupport;

public class LiveSupportEvents {

    /**
     * These are compile-time constant strings, so Java copies their values into every class that
     * uses them: renaming a constant is invisible at runtime, but changing a value only takes
     * effect once every user is recompiled.
     */
    public static final String CATEGORY_LIVESUPPORT                 = "LIVESUPPORT";
    /**
     * LABEL_ values name a screen or dialog, and the EVENT_ values below describe launches of and
     * clicks on those same screens.
     */
    public static final String LABEL_LIVESUPPORT_MAIN               = "Livesupport_Main_screen";
    public static final String LABEL_LIVESUPPORT_PHOTOUPLOAD        = "Livesupport_PhotoUpload_dialog";
    public static final String LABEL_LIVESUPPORT_LIVESTREAM         = "Livesupport_LiveStreaming_screen";
    /**
     * Main screen, warning screen, photo upload dialog and live stream screen each have a launch
     * event among these.
     */
    public static final String EVENT_LIVESUPPORT_MAIN               = "Livesupport_Main_Screen_Launch";
    public static final String EVENT_LIVESUPPORT_LAUNCHLIVEVIDEO    = "Livesupport_LiveVideo_Btn_Click";
    public static final String EVENT_LIVESUPPORT_LAUNCHFILEPICKER   = "Livesupport_SendPhoto_Btn_Click";
    public static final String EVENT_LIVESUPPORT_STREAM_VIDEO       = "Livesupport_StartNow_Btn_Click";
    public static final String EVENT_LIVESUPPORT_STREAM_CANCEL      = "Livesupport_Cancel_Btn_Click";
    public static final String EVENT_LIVESUPPORT_LIVESTREAM         = "Livesupport_LiveStream_Screen_Launch";
    public static final String EVENT_LIVESUPPORT_LIVESTREAM_CAMERA  = "Livesupport_Capture_While_Streaming_Click";
    public static final String EVENT_LIVESUPPORT_STOP_ON_TIMEOUT    = "Livesupport_stop_after_timeout_click";
    public static final String EVENT_LIVESUPPORT_RESUME_ON_TIMEOUT  = "Livesupport_Resume_after_timeout_click";
    public static final String EVENT_LIVESUPPORT_SESSION_START      = "Livesupport_Session_Start";
    public static final String EVENT_LIVESUPPORT_SESSION_END        = "Livesupport_Session_END";
    public static final String EVENT_LIVESUPPORT_LIVESTREAM_STOP    = "Livesupport_Stop_Streaming_Btn_Click";
    public static final String EVENT_LIVESUPPORT_ON_DISC            = "Livesupport_On_Disconnect";
    /**
     * Two outcome strings, distinct from every event name above.
     */
    public static final String LIVESUPPORT_VALUE_SUCCESS            = "Success";
    public static final String LIVESUPPORT_VALUE_FAILURE            = "Failure";
    public static final String LABEL_LIVESUPPORT_LIVEVIDEO_WARNING  = "Livesupport_LiveVideo_Warning_screen";
    public static final String EVENT_LIVESUPPORT_LIVEVIDEO_WARNING  = "Livesupport_Confirmation_Screen_Launch";
    public static final String EVENT_LIVESUPPORT_PHOTOUPLOAD        = "Livesupport_Photo_Upload_Dialog_Launch";
    /**
     * Unlike the other values, this one contains a space, which any exact match on it has to keep.
     */
    public static final String EVENT_LIVESUPPORT_PICK_GALLERY_IMAGE = "Livesupport_Gallery_to upload_photo";
    public static final String EVENT_LIVESUPPORT_PICK_CAMERA_IMAGE  = "Livesupport_Camera_to_upload_photo";
    public static final String EVENT_LIVESUPPORT_PHOTO_SEND         = "Livesupport_Photo_Send_Click";
    public static final String EVENT_LIVESUPPORT_PHOTO_DELETE       = "Livesupport_Photo_Delete_Click";
    public static final String EVENT_LIVESUPPORT_DISPLAY_IMAGE      = "Livesupport_Display_Image_Retrieved";
    /**
     * A second category, separate from CATEGORY_LIVESUPPORT.
     */
    public static final String CATEGORY_VZERROR                     = "VZError";

}
