/*
 * Creates random alphanumeric passwords and turns text into a lowercase hex MD5 digest. Only crypt
 * calls the private hex helper.
 */
package jp.co.dalnenor.nfctimecardlib.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class PasswordUtil {
    public static String build(int length) {
        SecureRandom random = new SecureRandom();
        char[] pass = new char[length];

        for (int i = 0; i < length; i++) {
            // Each character first picks lowercase, uppercase or digit (97, 65 and 48 are the
            // ASCII codes of 'a', 'A' and '0') with equal chance, then a value within that class.
            switch (random.nextInt(3)) {
            case 0:
                pass[i] = (char) (random.nextInt(26) + 97);
                break;
            case 1:
                pass[i] = (char) (random.nextInt(26) + 65);
                break;
            case 2:
                pass[i] = (char) (random.nextInt(10) + 48);
                break;
            default:
                pass[i] = 'a';
                break;
            }
        }

        return new String(pass);
    }

    public static String crypt(String plainText) {
        String res = "";
        try {
            // Null or empty input returns an empty string, and so does any exception thrown while
            // digesting.
            if (plainText != null && plainText.length() > 0) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(plainText.getBytes());
                byte[] dat = md.digest();

                res = hashByte2MD5(dat);
            } else {
                res = "";
            }
        } catch (Exception e) {
        }
        return res;
    }

    private static String hashByte2MD5(byte[] hash) {
        StringBuffer res = new StringBuffer();

        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xff turns negative bytes positive, so -1 becomes ff. Values below 0x10
            // get a leading zero, so 0x0a becomes 0a, which keeps the output at 32 characters.
            if ((hash[i] & 0xff) < 0x10) {
                res.append("0" + Integer.toHexString(hash[i] & 0xFF));
            } else {
                res.append(Integer.toHexString(hash[i] & 0xFF));
            }
        }

        return res.toString();
    }
}
