/*
 * Starts the stand-in back ends on loopback (ports in src/main/assets/config.xml), each a small
 * working server that keeps its state while the run lasts. The run and the tests start them here.
 */
package com.pelvatix.standin;

public final class StandIns {
    public static SignInServer signIn;
    public static NotificationServer notifications;
    public static TwitterServer twitter;
    public static MiscServer misc;
    public static StbProfileServer stbProfiles;
    public static SetTopBoxServer setTopBoxes;
    public static SupportServer support;
    public static LiveSupportServer liveSupport;

    private StandIns() {
    }

    public static synchronized void startAll() throws Exception {
        if (signIn != null)
            return;
        signIn = new SignInServer();
        notifications = new NotificationServer();
        twitter = new TwitterServer();
        misc = new MiscServer();
        stbProfiles = new StbProfileServer();
        setTopBoxes = new SetTopBoxServer(stbProfiles);
        support = new SupportServer();
        liveSupport = new LiveSupportServer();
    }
}
