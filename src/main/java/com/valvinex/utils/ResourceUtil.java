/*
 * Looks up resource ids by name and type in the running app's package, for layouts, view ids,
 * drawables and strings.
 */
package com.valvinex.utils;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's package, so the SDK needs no R class of its own.
 */
public class ResourceUtil {
    private static int getIdentifier(Context context, String name, String type) {
        // Resources.getIdentifier answers 0 when no resource of that name and type exists, so a
        // misspelt name shows up later as a failed lookup.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }
}
