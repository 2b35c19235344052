/*
 * Stand-in for the widget engine's EUExUtil: looks resources up by name through
 * Resources.getIdentifier on the context the engine set with init.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    private static int getResId(String name, String type) {
        if (sContext == null) {
            return 0;
        }
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }

    public static String getString(String name) {
        int id = getResId(name, "string");
        return id == 0 ? "" : sContext.getString(id);
    }

    public static int getResIdID(String name) {
        return getResId(name, "id");
    }

    public static int getResLayoutID(String name) {
        return getResId(name, "layout");
    }

    public static int getResStyleID(String name) {
        return getResId(name, "style");
    }
}
