package kr.it7.moatalk.collector;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The collector's private preferences. Older versions kept the attachment list here in plaintext.
 */
final class CollectorSettings {
    private static final String NAME = "moatalk_collector";
    private CollectorSettings() {}
    static SharedPreferences preferences(Context context) { return context.getSharedPreferences(NAME, Context.MODE_PRIVATE); }
}
