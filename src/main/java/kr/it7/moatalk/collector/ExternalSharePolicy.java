package kr.it7.moatalk.collector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Which shared text is kept as a candidate, and for how long.
 */
final class ExternalSharePolicy {
    static final long FRESH_WINDOW_MS = 10L * 60L * 1000L;
    private static final Pattern HTTP_URL = Pattern.compile("https?://\\S+");
    private ExternalSharePolicy() {}

    /** The first http or https URL up to the next white space, or "" when there is none. */
    static String firstHttpUrl(String text) {
        if (text == null) return "";
        Matcher matcher = HTTP_URL.matcher(text);
        return matcher.find() ? matcher.group() : "";
    }

    static boolean isFresh(long capturedAt, long now) { return capturedAt > 0L && now >= capturedAt && now - capturedAt <= FRESH_WINDOW_MS; }
}
