/*
 * Builds FrameLayout layout parameters that place a full-width, wrap-height view at one of a fixed
 * set of screen positions while keeping it clear of a display cutout. getLayoutParams turns the
 * position code into a gravity through getLayoutGravityForPositionCode, then reads the cutout's
 * safe insets through getSafeInsets into the small Insets holder and applies them as margins.
 * Bottom, right and left margins are set for every position. The top margin is set only for top
 * positions and the custom position.
 */
package com.brarinex.connectadsdk;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class ConnectAdHelper {
    /**
     * Position codes accepted by getLayoutParams; CUSTOM is handled by the gravity switch the same
     * way as TOP_LEFT.
     */
    public static final int POSITION_CUSTOM = -1;
    public static final int POSITION_TOP = 0;
    public static final int POSITION_BOTTOM = 1;
    public static final int POSITION_TOP_LEFT = 2;
    public static final int POSITION_TOP_RIGHT = 3;
    public static final int POSITION_BOTTOM_LEFT = 4;
    public static final int POSITION_BOTTOM_RIGHT = 5;
    public static final int POSITION_CENTER = 6;

    /**
     * An unknown position code throws IllegalArgumentException from the gravity lookup before any
     * insets are read.
     */
    public static FrameLayout.LayoutParams getLayoutParams(int positionCode, Activity activity) {
        /*
         * FrameLayout origin is top-left.
         */
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.gravity = getLayoutGravityForPositionCode(positionCode);
        Insets safeInsets = getSafeInsets(activity);

        int safeLeftMargin = safeInsets.left;
        int safeTopMargin = safeInsets.top;

        // These are applied for every position; with a MATCH_PARENT width, the left and right
        // margins narrow the view rather than shifting it.
        layoutParams.bottomMargin = safeInsets.bottom;
        layoutParams.rightMargin = safeInsets.right;

        if (positionCode == POSITION_CUSTOM) {
            // convertDpToPixel(0) is always 0, so the comparisons below take the safe inset
            // whenever it is positive; for example, a top inset of 80 px gives topMargin 80.
            int convertedLeftMargin = (int) convertDpToPixel(0);
            int convertedTopMargin = (int) convertDpToPixel(0);

            layoutParams.leftMargin = convertedLeftMargin < safeLeftMargin ? safeLeftMargin : convertedLeftMargin;
            layoutParams.topMargin = convertedTopMargin < safeTopMargin ? safeTopMargin : convertedTopMargin;
        } else {
            layoutParams.leftMargin = safeLeftMargin;
            // Bottom positions and CENTER leave topMargin at its default of 0.
            if (positionCode == POSITION_TOP ||
                    positionCode == POSITION_TOP_LEFT ||
                    positionCode == POSITION_TOP_RIGHT) {
                /*
                Only set the top padding if it's a top position.
                */
                layoutParams.topMargin = safeTopMargin;
            }
        }

        return layoutParams;
    }

    /**
     * Returns a Gravity mask for the code; any value outside -1..6 throws.
     */
    public static int getLayoutGravityForPositionCode(int positionCode) {
        switch (positionCode) {
            case POSITION_TOP:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case POSITION_TOP_LEFT:
            case POSITION_CUSTOM:
                return Gravity.TOP | Gravity.LEFT;
            case POSITION_TOP_RIGHT:
                return Gravity.TOP | Gravity.RIGHT;
            case POSITION_BOTTOM:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case POSITION_BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.LEFT;
            case POSITION_BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.RIGHT;
            case POSITION_CENTER:
                return Gravity.CENTER;
            default:
                throw new IllegalArgumentException("Attempted to position ad with invalid ad position.");
        }
    }

    /**
     * Each early return hands back an all-zero Insets, so callers get zero margins before API 28,
     * without a window, before the decor view has root insets, or when there is no cutout.
     */
    private static Insets getSafeInsets(Activity activity) {
        Insets insets = new Insets();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // DisplayCutout was introduced in API 28.
            return insets;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return insets;
        }

        View decorView = window.getDecorView();
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        if (windowInsets == null) {
            return insets;
        }

        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        if (displayCutout == null) {
            return insets;
        }

        insets.top = displayCutout.getSafeInsetTop();
        insets.left = displayCutout.getSafeInsetLeft();
        insets.bottom = displayCutout.getSafeInsetBottom();
        insets.right = displayCutout.getSafeInsetRight();

        return insets;
    }

    // converts dp to pixel
    public static float convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        return (dp * metrics.density);
    }

    /**
     * Mutable holder for the four cutout insets in pixels; each starts at 0 and is only
     * overwritten when a cutout is found.
     */
    private static class Insets {
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
    }
}
