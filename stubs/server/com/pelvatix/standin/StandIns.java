/*
 * Starts the stand-in back ends on loopback (ports in src/main/assets/config.xml), each a small
 * working server that keeps its state while the run lasts. The run and the tests start them here.
 */
package com.pelvatix.standin;

public final class StandIns {
    public static SignInServer signIn;
    public static VoiceServer voice;
    public static NotificationServer notifications;
    public static TwitterServer twitter;
    public static MiscServer misc;
    public static StbProfileServer stbProfiles;
    public static SetTopBoxServer setTopBoxes;
    public static EmailServer email;
    public static PersonaServer persona;
    public static MyServicesServer myServices;
    public static SocialTvServer socialTv;
    /** The second-screen event host; its socket.io server is eventHost.sockets. */
    public static EventHostServer eventHost;
    public static RouterServer router;
    public static CardsServer cards;
    public static WifiServer wifi;
    public static RewardsServer rewards;
    public static SupportServer support;
    public static LiveSupportServer liveSupport;

    private StandIns() {
    }

    public static synchronized void startAll() throws Exception {
        if (signIn != null)
            return;
        signIn = new SignInServer();
        voice = new VoiceServer();
        notifications = new NotificationServer();
        twitter = new TwitterServer();
        misc = new MiscServer();
        stbProfiles = new StbProfileServer();
        setTopBoxes = new SetTopBoxServer(stbProfiles);
        email = new EmailServer(signIn);
        persona = new PersonaServer(signIn);
        myServices = new MyServicesServer();
        socialTv = new SocialTvServer(signIn);
        eventHost = new EventHostServer(socialTv);
        router = new RouterServer();
        cards = new CardsServer();
        wifi = new WifiServer();
        rewards = new RewardsServer();
        eventHost.rewards = rewards;
        support = new SupportServer();
        liveSupport = new LiveSupportServer();
    }
}
