/*
 * Gives each new HTTP session, when parameter encryption is switched on in the "config" bundle, an
 * AES/CBC cipher set up for decryption, plus the key and IV strings it was built from. The
 * constructor reads the switches and the fixed test key and IV once. sessionCreated then calls
 * initCipher, which picks either those fixed values or fresh random ones and hashes the
 * 4-character key with MD5 into a 128-bit AES key. It stores "keyString", "ivString" and
 * "cipherObject" as session attributes, and any exception is logged and leaves the session without
 * them.
 */
package com.jalrolix.request.decrypt;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class EncryptListener implements HttpSessionListener {
    /**
     * One generator is shared by every random key and IV this listener makes.
     */
    private SecureRandom random = new SecureRandom();
    private Logger log = Logger.getLogger(EncryptListener.class);
    private boolean cryptState;
    private boolean testPerformanceState;
    private String keyTestPerformance;
    private String ivTestPerformance;

    /**
     * Config is read once here, so changes to the bundle only take effect in a new listener; a
     * missing key or IV entry yields a random value of the right length instead.
     */
    public EncryptListener() {
        cryptState = getIsCrypt();
        testPerformanceState = isTestPerformance();
        keyTestPerformance = getKeyString("RDWF.keyString");
        ivTestPerformance = getKeyString("RDWF.ivString");
    }

    /**
     * The check uses the flag cached by the constructor, not a fresh config read.
     */
    public void sessionCreated(HttpSessionEvent se) {
        if (cryptState) {
            initCipher(se);
        }
    }

    public void sessionDestroyed(HttpSessionEvent se) {
        // Do nothing
    }

    private boolean isTestPerformance() {
        try {
            ResourceBundle rb = ResourceBundle.getBundle("config");
            String value = rb.getString("RDWF.isTestPerformance");
            return "true".equalsIgnoreCase(value.trim());
        } catch (Exception ex) {
            log.error(ex);
        }
        return false;
    }

    /**
     * Reads the bundle on every call; a missing bundle or key, or any value other than "true" in
     * any letter case, gives false.
     */
    public boolean getIsCrypt() {
        try {
            ResourceBundle rb = ResourceBundle.getBundle("config");
            String isCrypt = rb.getString("RDWF.isCryptParameter");
            return "true".equalsIgnoreCase(isCrypt.trim());
        } catch (Exception ex) {
            log.error(ex);
        }
        return false;
    }

    /**
     * Ham nay khoi tao cac gia tri lien quan den thuat toan ma hoa
     *
     * @param se HttpSessionEvent
     */
    private void initCipher(HttpSessionEvent se) {
        HttpSession httpSession = se.getSession();
        // Sessions that already carry a cipher are skipped, so values set earlier are kept.
        if (httpSession.getAttribute("cipherObject") == null) {
            try {
                String keyString = "";
                String ivString = "";
                // In test-performance mode every session shares the configured key and IV, which
                // must hold at least 4 and 16 characters for the substrings below.
                if (testPerformanceState) {
                    keyString = keyTestPerformance;
                    ivString = ivTestPerformance;
                } else {
                    keyString = createRandomString(4);
                    ivString = createRandomString(16);
                }
                if (keyString == null || ivString == null) {
                    return;
                }
                // The cipher uses only the first 4 key characters and 16 IV characters; base-32
                // digits encode to one byte each, giving the 16-byte IV that AES/CBC needs.
                keyString = keyString.substring(0, 4);
                ivString = ivString.substring(0, 16);
                // MD5 yields 16 bytes, so the 4-character string becomes an AES-128 key; a null
                // digest leaves the session unchanged.
                byte[] keybytes = md5(keyString);
                if (keybytes != null) {
                    IvParameterSpec ips = new IvParameterSpec(ivString.getBytes());
                    SecretKeySpec skey = new SecretKeySpec(keybytes, "AES");
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, skey, ips);

                    // Attributes are set only after init succeeds, so an exception never leaves a
                    // partial set.
                    httpSession.setAttribute("keyString", keyString);
                    httpSession.setAttribute("ivString", ivString);
                    httpSession.setAttribute("cipherObject", cipher);
                }
            } catch (Exception ex) {
                log.error("Khoi tao Cipher loi", ex);
            }
        }
    }

    /**
     * Ham nay tim gia tri key, iv trong file config
     *
     * @param key String
     */
    private String getKeyString(String key) {
        // Config values are trimmed and upper-cased; when the lookup throws, the two known key
        // names get a random 4- or 16-character string and any other name gets null.
        try {
            ResourceBundle rb = ResourceBundle.getBundle("config");
            String value = rb.getString(key);
            if (value != null) {
                return value.trim().toUpperCase();
            }
        } catch (Exception ex) {
            log.error(ex);
        }
        if ("RDWF.keyString".equals(key)) {
            return createRandomString(4);
        } else if ("RDWF.ivString".equals(key)) {
            return createRandomString(16);
        }
        return null;
    }

    private String createRandomString(int length) {
        // 130 random bits written in base 32 give at most 26 digits (32^26 = 2^130), of which the
        // first length characters are kept.
        return new BigInteger(130, random).toString(32).substring(0, length);
    }


    /**
     * Ham tao ra gia tri MD5 cua mot chuoi
     *
     * @param source String
     * @return ma md5 theo kieu mang byte hoac NULL
     */
    private byte[] md5(String source) {
        // Uses the platform default charset; the digest is returned from finally, so a failure
        // yields null after it is logged.
        final byte[] bytes = source.getBytes();
        byte[] digest = null;
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(bytes);
        } catch (Exception ex) {
            log.error(ex);
        } finally {
            return digest;
        }
    }
}
