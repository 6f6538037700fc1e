/*
 * Stand-in for the maker's common library (com.ixtavio.cmn), which is not served: a small working
 * replacement with only the member that ShimmerView calls.
 */
package com.ixtavio.cmn.an.view.display;

import android.content.Context;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Converts dp to whole pixels by the context's display density, rounded to the nearest. */
    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}
