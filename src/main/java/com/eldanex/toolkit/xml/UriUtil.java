package com.eldanex.toolkit.xml;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes file paths for use as URI system ids in XML entity declarations, and
 * decodes them back to paths.
 * <p>
 * Every character but the unreserved ones (A-Z a-z 0-9 - . _ ~) and the path
 * characters "/" and ":" is written as %XX escapes of its UTF-8 bytes.</p>
 * <p>
 * Example:</p>
 * <pre>
 * "/books/my book 100%.eps" encodes to "/books/my%20book%20100%25.eps"
 * </pre>
 */
public class UriUtil {

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * Percent-encodes a path.
     *
     * @param path the path to encode
     * @return the encoded path
     */
    public String encode(String path) {
        StringBuffer ret = new StringBuffer(path.length() + 16);
        byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || "-._~/:".indexOf(b) >= 0) {
                ret.append((char) b);
            } else {
                ret.append('%').append(HEX_DIGITS.charAt(b >> 4)).append(HEX_DIGITS.charAt(b & 0x0F));
            }
        }
        return ret.toString();
    }

    /**
     * Turns each %XX escape back into its byte and reads the bytes as UTF-8.
     * All other characters, "+" included, are kept as they are.
     *
     * @param uriPath the encoded path
     * @return the decoded path
     */
    public String decode(String uriPath) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(uriPath.length());
        byte[] raw = uriPath.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length
                    && Character.digit(raw[i + 1], 16) >= 0 && Character.digit(raw[i + 2], 16) >= 0) {
                bytes.write(Character.digit(raw[i + 1], 16) * 16 + Character.digit(raw[i + 2], 16));
                i += 2;
            } else {
                bytes.write(raw[i]);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
