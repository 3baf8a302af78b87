package com.pelvatix.app.tutorial;

/**
 * Shared tutorial settings; each id doubles as a preference key.
 */
public class TutorialConstants {

    /**
     * Default tutorial display interval. Set to 24 hours.
     */
    public static final long TUTORIAL_DISPLAY_INTERVAL = 86400000;

    /**
     * Tutorial for the Social TV Home screen.
     */
    public static final String TUTORIAL_SOCIALTV_HOME = "myfios_tutorial_socialtv_home";
}
