/*
 * Helpers for the sign-in code: the HTTP client the token retrievers share (one cookie store for
 * all requests of a sign-in), cookie lookup by name, the stored password's AES encryption, and
 * lenient number parsing.
 */
package com.pelvatix.sso;

import android.util.Base64;

import com.pelvatix.mammoth.HttpClientFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

final class SsoUtils {

    private SsoUtils() {
    }

    static DefaultHttpClient getHttpClient() {
        return HttpClientFactory.newInstance(60);
    }

    static Cookie findCookie(DefaultHttpClient httpClient, String name) {
        for (Cookie cookie : httpClient.getCookieStore().getCookies()) {
            if (name.equals(cookie.getName()))
                return cookie;
        }
        return null;
    }

    static String encrypt(String key, String plain) {
        try {
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8"));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decrypt(String key, String encrypted) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return cipher;
    }

    static long tryParseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static int tryParseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
