package com.melrelix.beaconplus.sdk.Utils;

import java.io.ByteArrayOutputStream;

/**
 * The Eddystone-URL scheme: one scheme byte for the prefix, then the URL with its common endings
 * written as one byte each.
 */
public class URLEncodeDecoder {
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /**
     * @return the URL, "" when there is no valid scheme byte
     */
    public static String decodeUrlFromUrlBytes(byte[] urlBytes) {
        if (urlBytes == null || urlBytes.length == 0 || (urlBytes[0] & 0xFF) >= SCHEMES.length)
            return "";
        StringBuilder url = new StringBuilder(SCHEMES[urlBytes[0]]);
        for (int i = 1; i < urlBytes.length; i++) {
            int b = urlBytes[i] & 0xFF;
            if (b < EXPANSIONS.length)
                url.append(EXPANSIONS[b]);
            else if (b > 0x20 && b < 0x7F)
                url.append((char) b);
        }
        return url.toString();
    }

    /**
     * @return the scheme byte of the URL's prefix, null when it has none
     */
    public static Byte encodeUriScheme(String url) {
        // longest prefix first, so "http://www." wins over "http://"
        for (int i = 0; i < SCHEMES.length; i++) {
            if (url.toLowerCase().startsWith(SCHEMES[i]))
                return (byte) i;
        }
        return null;
    }

    /**
     * @return the scheme byte and the encoded URL, null when the scheme is unknown or a character
     * cannot be sent
     */
    public static byte[] encodeUri(String url) {
        Byte scheme = encodeUriScheme(url);
        if (scheme == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(scheme);
        String rest = url.substring(SCHEMES[scheme].length());
        int i = 0;
        while (i < rest.length()) {
            int expansion = -1;
            for (int e = 0; e < EXPANSIONS.length && expansion < 0; e++) {
                if (rest.startsWith(EXPANSIONS[e], i))
                    expansion = e;
            }
            if (expansion >= 0) {
                out.write(expansion);
                i += EXPANSIONS[expansion].length();
                continue;
            }
            char c = rest.charAt(i++);
            if (c <= 0x20 || c >= 0x7F)
                return null;
            out.write(c);
        }
        return out.toByteArray();
    }
}
