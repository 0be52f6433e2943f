package com.garravel.btsofflinemusic;

import android.content.Context;
import android.content.res.Resources;

/**
 * Gives the text shared when nothing is playing. The caller holds it as an int resource id; the
 * text is the activity title, an existing string.
 */
public final class StringResolver {

    private StringResolver() {
    }

    /**
     * The id of the string used when no other text is available, the activity title
     * (R.string.Audio572677_activity_title).
     */
    public static int defaultTextId(Context context) {
        return R.string.Audio572677_activity_title;
    }

    /**
     * The text of value when it is a string resource of this app, else the text of defaultTextId.
     */
    public static String resolve(Context context, int value) {
        int fallback = defaultTextId(context);

        // Resources of this app share the package id in the top byte of the id; framework strings
        // such as android.R.string.ok have another one.
        if ((value >>> 24) == (fallback >>> 24)) {
            try {
                if ("string".equals(context.getResources().getResourceTypeName(value))) {
                    return context.getString(value);
                }
            } catch (Resources.NotFoundException e) {
                // Not a resource id: the fallback is used.
            }
        }

        return context.getString(fallback);
    }
}
