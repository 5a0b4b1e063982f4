/*
 * Rewrites a value's leading file: scheme so exactly three slashes follow it. Null comes back as
 * null, and a string without the scheme keeps its content.
 */
package app.fileuri;

import strings.StringMatching;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FileUriUtils {

    public static final String getTag() {
        return FileUriUtils.tag;
    }

    private static final String tag = FileModule.class.getSimpleName();

    public static final String normalize(String value) {
        return normalizeFileUri(value);
    }

    private static final String normalizeFileUri(String value) {

        if(value == null) return null;

        if(!StringMatching.startsWith(value,"file:///", false, 2, (Object)null)) {

            final Pattern pattern = Pattern.compile("^file:/*");
            final Matcher matcher = pattern.matcher(value);
            final String result = matcher.replaceAll("file:///");
            return result;
        }

        return value;
    }
}
