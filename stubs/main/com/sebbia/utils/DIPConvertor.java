// Stand-in for the outside utility library's dp/px converter (com.sebbia.utils), which no registry
// serves: converts with the display density of the system resources.
package com.sebbia.utils;

import android.content.res.Resources;

public class DIPConvertor {
    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dptopx(float dp) {
        return Math.round(dp * density());
    }

    public static int pxtodp(float px) {
        return Math.round(px / density());
    }
}
