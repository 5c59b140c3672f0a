package is.leap.android.aui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public class DensityUtils {

    /**
     * A null context (its activity gone) falls back to the system's density.
     */
    public static float dpToPx(Context context, float dp) {
        Resources resources = context == null ? Resources.getSystem() : context.getResources();
        return dp * resources.getDisplayMetrics().density;
    }

    public static int dpToPxInt(Context context, float dp) {
        return Math.round(dpToPx(context, dp));
    }

    /**
     * Tags an assist's view so it can be found in the activity's view tree.
     */
    public static void applyTag(View view, String tag) {
        view.setTag(tag);
    }
}
