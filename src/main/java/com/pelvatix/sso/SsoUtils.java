/*
 * Helpers for the sign-in code: the HTTP client the token retrievers share (one cookie store for
 * all requests of a sign-in), cookie lookup by name, the stored password's AES encryption, and
 * lenient number parsing.
 */
package com.pelvatix.sso;

import android.util.Base64;

import com.pelvatix.mammoth.HttpClientFactory;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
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

    /** A new random IV each time, written ahead of the AES-GCM ciphertext and its tag. */
    static String encrypt(String key, String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes("UTF-8"));
            byte[] out = new byte[IV_LENGTH + data.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(data, 0, out, IV_LENGTH, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Throws when the value was not made by encrypt with this key, or was changed since. */
    static String decrypt(String key, String encrypted) throws Exception {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
    }

    private static final int IV_LENGTH = 12;

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new GCMParameterSpec(128, iv));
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
