/*
 * Two static string helpers with no shared state: one cuts a name down to its first word, the
 * other walks a context's wrapper chain to find an Activity.
 */
package com.htc.viveport.internal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

public class Utils {

    /**
     * Returns the first word of a full name, or "" for an empty one.
     */
    public static String getFirstName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // Trimming first stops leading spaces from giving an empty first token: "  a b" yields
        // "a", and a name of only spaces yields an empty string.
        return name.trim().split("\\s+")[0];
    }

    /**
     * Returns the class name of the Activity behind the context, or "" if there is none.
     */
    public static String getCurrentActivityName(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return context.getClass().getName();
            }
            // An application context is not an Activity and ends the chain, so it yields an empty
            // string.
            context = ((ContextWrapper) context).getBaseContext();
        }
        return "";
    }
}
