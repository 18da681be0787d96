/*
 * Splits a URL into the host and path parts that XUccMan.checkSite hashes, and produces the
 * lowercase 32-digit MD5 hex used for all its keys.
 */
package com.zenrarex.xkguard.retrofit;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XUccUtil {

    public static String[] getDividedUrl(String url) {
        if(url == null) {
            return null;
        }

        String[] divided = new String[2];

        String temp = url;
        String pattern = "^((http(s?))\\:\\/\\/)?(www\\.)?(m\\.)?";

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(temp);
        // Every group in the pattern is optional, so find() matches at index 0, possibly with an
        // empty match that removes nothing.
        if(m.find()) {
            temp = temp.substring(m.end());
        }

        int nPos = temp.indexOf("/");
        if(nPos > 0) {
            divided[0] = temp.substring(0, nPos);

            int nPos2 = temp.indexOf("?");
            // When ? is absent or comes before the first slash, the path runs to the end of the
            // string.
            if(nPos2 > nPos) {
                divided[1] = temp.substring(nPos, nPos2);
            } else {
                divided[1] = temp.substring(nPos);
            }

            if(divided[1].endsWith("/")) {
                divided[1] = divided[1].substring(0, divided[1].length() - 1);
            }
        } else {
            int nPos2 = temp.indexOf("?");
            divided[0] = nPos2 > 0 ? temp.substring(0, nPos2) : temp;
        }

        if(divided[0].endsWith(".")) {
            divided[0] = divided[0].substring(0, divided[0].length() - 1);
        }

        return divided;
    }

    public static String md5Hex(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes());
            String hex = new BigInteger(1, digest).toString(16);

            // BigInteger drops leading zero digits, so the hex is left-padded to 32 characters; a
            // digest starting with byte 0x0a therefore yields a string starting with 0a.
            while(hex.length() < 32) {
                hex = "0" + hex;
            }

            return hex;
        } catch(NoSuchAlgorithmException e) {
            return "00000000000000000000000000000000";
        }
    }
}
