/*
 * Stand-in for the widget engine's BUtility: only makeRealPath, which maps a wgt:// path into the
 * widget's folder. It has no installWidgetPatch, so plug-ins fall back to their own patch install.
 */
package org.sytavik.wbpalmstar.base;

import java.io.File;

public class BUtility {

    public static final String WGT_SCHEME = "wgt://";

    public static String makeRealPath(String path, String widgetPath, int wgtType) {
        if (path == null || !path.startsWith(WGT_SCHEME)) {
            return path;
        }
        String base = widgetPath.endsWith(File.separator) ? widgetPath : widgetPath + File.separator;
        return base + path.substring(WGT_SCHEME.length());
    }
}
