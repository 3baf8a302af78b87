/*
 * Stand-in for the sign-in (SSO) server, a plain stand-in that lets the app's sign-in run: the
 * two-step POST of sso/SsoTwoStep*TokenRetriever. Step one (user id) opens a session and sets
 * AMAuthCookie; step two (password, with that cookie) sets dotcomsid, webmailssoID and
 * VOLRememberMe when the password matches the account, else answers 302 to ...?err=1001. It keeps
 * the user of each session (dotcomsid) and the user who signed in last on each device (the devId
 * header that the app's HTTP client adds to every request).
 */
package com.pelvatix.standin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServer extends StandIn {
    public static final int PORT = 18002;
    public static final int ERR_BAD_PASSWORD = 1001;

    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** Signed-in users by their dotcomsid, the session a token names. */
    public final Map<String, String> users = new ConcurrentHashMap<String, String>();
    /** The user who signed in last on each device (the devId header). */
    private final Map<String, String> deviceUsers = new ConcurrentHashMap<String, String>();

    public SignInServer() throws IOException {
        super(PORT);
    }

    /** The user who signed in last on this device (a request's devId header), for stand-ins whose requests carry no user id; null if none did. */
    public String userOn(String device) {
        return device == null ? null : deviceUsers.get(device);
    }

    public void addAccount(String userId, String password) {
        passwords.put(userId, password);
    }

    @Override
    protected Reply answer(Request request) {
        if (!request.path.equals("/sso/login") || !request.method.equals("POST"))
            return Reply.text(200, "sign-in pages are not served here");
        String value = request.form().get("IDToken1");
        String session = request.cookie("AMAuthCookie");
        if (session == null || !sessions.containsKey(session)) {
            session = UUID.randomUUID().toString();
            sessions.put(session, value);
            return Reply.text(200, "").header("Set-Cookie", "AMAuthCookie=" + session + "; Path=/");
        }
        String userId = sessions.remove(session);
        if (value == null || !value.equals(passwords.get(userId)))
            return Reply.text(302, "").header("Location", "http://127.0.0.1:" + PORT + "/sso/error?err=" + ERR_BAD_PASSWORD);
        String sid = UUID.randomUUID().toString();
        users.put(sid, userId);
        if (request.header("devId") != null)
            deviceUsers.put(request.header("devId"), userId);
        return Reply.text(200, "").header("Set-Cookie", "dotcomsid=" + sid + "; Path=/")
                .header("Set-Cookie", "webmailssoID=" + UUID.randomUUID() + "; Path=/")
                .header("Set-Cookie", "VOLRememberMe=" + UUID.randomUUID() + "; Path=/");
    }
}
