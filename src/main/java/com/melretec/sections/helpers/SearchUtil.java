/*
 * Packs text for a form field by gzipping it and Base64-encoding the result on a single line.
 */
package com.melretec.sections.helpers;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class SearchUtil {
    /**
     * Gzips the UTF-8 text, then Base64-encodes it: the "data" form field of the searches.
     */
    public static String bgzip(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(s.getBytes("UTF-8"));
        // close writes the gzip trailer; reading the bytes before it would give a truncated
        // stream.
        gzip.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
