/*
 * Looks up an effective ad unit id in a JSON config by testing a requested ad unit against regex
 * include and exclude lists. The lookup method relies on the private matcher for both lists.
 */
package com.google.android.gms.internal.ads;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ll1 {
    /**
     * Walks the array under adapterKey in order and returns the effective_ad_unit_id of the first
     * entry whose including list matches and whose excluding list does not. An entry without
     * including never matches, and one without excluding excludes nothing. The result is an empty
     * string for a null config, a missing array or no matching entry.
     */
    public static String a(JSONObject config, String requestAdUnit, String adapterKey) {
        if (config == null) {
            return "";
        } else {
            JSONArray adapters = config.optJSONArray(adapterKey);
            if (adapters != null) {
                for (int idx = 0; idx < adapters.length(); ++idx) {
                    JSONObject adapter = adapters.optJSONObject(idx);
                    if (adapter != null) {
                        JSONArray including = adapter.optJSONArray("including");
                        JSONArray excluding = adapter.optJSONArray("excluding");
                        if (b(including, requestAdUnit) && !b(excluding, requestAdUnit)) {
                            return adapter.optString("effective_ad_unit_id", "");
                        }
                    }
                }
            }
            return "";
        }
    }

    // True if any pattern matches the start of the value; the flag switches on case-insensitive matching
    private static boolean b(JSONArray patterns, String value) {
        if (patterns != null && value != null) {
            for (int idx = 0; idx < patterns.length(); ++idx) {
                String pattern = patterns.optString(idx);

                try {
                    // lookingAt anchors at the start but allows trailing text, so pattern abc
                    // matches abc123 but not xabc.
                    if ((((Boolean) o1.y_2.c().b(pr.w9)).booleanValue() ? Pattern.compile(pattern, 2) : Pattern.compile(pattern)).matcher(value).lookingAt()) {
                        return true;
                    }
                } catch (PatternSyntaxException e) {
                    // An invalid pattern is only logged and skipped, and the remaining patterns
                    // are still tried.
                    n1.t_2.q().u(e, "RtbAdapterMap.hasAtleastOneRegexMatch");
                }
            }
        }

        return false;
    }
}
