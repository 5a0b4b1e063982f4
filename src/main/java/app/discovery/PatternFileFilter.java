/*
 * Accepts a file only when its whole name matches the pattern.
 */
package app.discovery;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public final class PatternFileFilter implements FileFilter {
    public final Pattern pattern;

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        // matches() needs the entire name to fit, so "log_\d+" accepts "log_12" but not
        // "log_12.txt"; null files are rejected.
        return file != null && this.pattern.matcher(file.getName()).matches();
    }

    public PatternFileFilter(Pattern pattern2) {
        this.pattern = pattern2;
    }
}
