/*
 * Starts the stand-in back ends on loopback (ports in src/main/assets/config.xml), each a small
 * working server that keeps its state while the run lasts. The run and the tests start them here.
 */
package com.pelvatix.standin;

public final class StandIns {
    public static SignInServer signIn;
    public static CardsServer cards;
    public static WifiServer wifi;

    private StandIns() {
    }

    public static synchronized void startAll() throws Exception {
        if (signIn != null)
            return;
        signIn = new SignInServer();
        cards = new CardsServer();
        wifi = new WifiServer();
    }
}
