package com.pelvatix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

    public static Crypto getInstance(Context context) {
        return new Crypto(context);
    }

    /**
     * Set when a Crypto instance is created.
     */
    private static byte[] quietKey;

    /**
     * Instantiates a new Crypto object and loads the encryption key unique to the current
     * application.
     */
    private Crypto(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String key = buildKeyName(context);
            String val = prefs.getString(key, null);
            if (TextUtils.isEmpty(val)) {
                val = buildKeyValue();
                prefs.edit().putString(key, val).commit();
            }
            quietKey = unwrap64(val);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts the plain text and returns the encrypted text wrapped in a Base-64 code to {@link String}
     *
     * @param plain The string to be encrypted.
     * @return the ciphered text wrapped in a Base-64 code to {@link String}
     */
    public String encrypt(String plain) {
        if (!TextUtils.isEmpty(plain)) {
            try {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(quietKey, "AES"));
                plain = wrap64(cipher.doFinal(plain.getBytes("UTF-8")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return plain;
    }

    /**
     * Encrypts the clear text stream into the cipher text stream.
     *
     * @param cleartext The stream to be encrypted.
     * @param ciphertext The stream receiving the encrypted data.
     */
    public void encrypt(InputStream cleartext, OutputStream ciphertext) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(quietKey, "AES"));

            CipherOutputStream cos = new CipherOutputStream(ciphertext, cipher);
            StreamCopier.copy(cleartext, cos);

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts the encrypted text that is wrapped in a Base-64 code.
     *
     * @param ciphered The ciphered text wrapped in a Base-64 code.
     * @return deciphered text to {@link String}
     */
    public String decrypt(String ciphered) {
        if (!TextUtils.isEmpty(ciphered)) {
            try {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(quietKey, "AES"));
                ciphered = new String(cipher.doFinal(unwrap64(ciphered)), "UTF-8");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return ciphered;
    }

    /**
     * Decrypts the encrypted input stream into the output stream.
     *
     * @param cleartext The encrypted stream to be read.
     * @param ciphertext The stream receiving the decrypted data.
     */
    public void decrypt(InputStream cleartext, OutputStream ciphertext) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(quietKey, "AES"));

            CipherInputStream cis = new CipherInputStream(cleartext, cipher);
            StreamCopier.copy(cis, ciphertext);

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /*
     * Turns raw bytes into base 64 and returns the result as a String
     */
    private static String wrap64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /*
     * Turns base 64 string into raw bytes and returns the result.
     */
    private static byte[] unwrap64(String data) {
        return Base64.decode(data, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /*
     * Returns the shared preference key under which the AES key is stored.
     * It is derived with PBKDF2 from the package name, salted with the
     * device's ANDROID_ID, so the name differs per application and device.
     * The AES key itself is randomly generated.
     */
    private static String buildKeyName(Context context)
            throws InvalidKeySpecException, NoSuchAlgorithmException {

        char[] passwd = context.getPackageName().toCharArray();
        byte[] salt = DeviceIdentity.getAndroidID(context).getBytes();
        KeySpec spec = new PBEKeySpec(passwd, salt, 1200, 256);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] bkey = factory.generateSecret(spec).getEncoded();
        return wrap64(bkey);
    }

    /**
     * Generates a random AES key, using the largest supported key size.
     *
     * @throws NoSuchAlgorithmException
     */
    private static String buildKeyValue() throws NoSuchAlgorithmException {
        SecureRandom prng = new SecureRandom();
        KeyGenerator keygen = KeyGenerator.getInstance("AES");
        try {
            keygen.init(256, prng);
        } catch (Exception e) {
            try {
                keygen.init(192, prng);
            } catch (Exception e1) {
                keygen.init(128, prng);
            }
        }

        return wrap64(keygen.generateKey().getEncoded());
    }

}
