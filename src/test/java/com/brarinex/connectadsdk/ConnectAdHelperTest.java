/*
 * Checks three ConnectAdHelper helpers: the mapping from a position code to a FrameLayout gravity,
 * the layout margins taken from the display cutout's safe insets, and the dp-to-pixel conversion.
 * The margin test gives the activity a known cutout by setting window insets on the decor view's
 * ViewRootImpl through reflection, then reads the margins for top, bottom and custom positions.
 */
package com.brarinex.connectadsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Insets;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectAdHelperTest {

    @Test
    public void positionCodesMapToGravitiesAndOthersAreRejected() {
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ConnectAdHelper.getLayoutGravityForPositionCode(ConnectAdHelper.POSITION_TOP));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ConnectAdHelper.getLayoutGravityForPositionCode(ConnectAdHelper.POSITION_BOTTOM));
        assertEquals(Gravity.TOP | Gravity.LEFT, ConnectAdHelper.getLayoutGravityForPositionCode(ConnectAdHelper.POSITION_CUSTOM));
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ConnectAdHelper.getLayoutGravityForPositionCode(ConnectAdHelper.POSITION_BOTTOM_RIGHT));
        assertEquals(Gravity.CENTER, ConnectAdHelper.getLayoutGravityForPositionCode(ConnectAdHelper.POSITION_CENTER));
        // 7 is not one of the position codes, and the helper must throw rather than fall back to a
        // default gravity.
        assertThrows(IllegalArgumentException.class, () -> ConnectAdHelper.getLayoutGravityForPositionCode(7));
    }

    @Test
    public void marginsTakeTheCutoutSafeInsetsAndTopOnlyForTopPositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The safe insets are left 10, top 80, right 20 and bottom 30, so each margin below can be
        // traced to exactly one side.
        DisplayCutout cutout = new DisplayCutout(Insets.of(10, 80, 20, 30), null, null, null, null);
        WindowInsets insets = new WindowInsets.Builder().setDisplayCutout(cutout).build();
        // mLastWindowInsets is set directly on the view root, which gives the decor view these
        // insets without a real display.
        Object viewRoot = ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView(), "getViewRootImpl");
        ReflectionHelpers.setField(viewRoot, "mLastWindowInsets", insets);

        FrameLayout.LayoutParams top = ConnectAdHelper.getLayoutParams(ConnectAdHelper.POSITION_TOP, activity);
        // A top position takes every side of the cutout: 80 on top, 10 on the left, 20 on the
        // right and 30 at the bottom.
        assertEquals(80, top.topMargin);
        assertEquals(10, top.leftMargin);
        assertEquals(20, top.rightMargin);
        assertEquals(30, top.bottomMargin);

        FrameLayout.LayoutParams bottom = ConnectAdHelper.getLayoutParams(ConnectAdHelper.POSITION_BOTTOM, activity);
        // A bottom position drops the top inset, so topMargin is 0 while the bottom inset of 30
        // still applies.
        assertEquals(0, bottom.topMargin);
        assertEquals(30, bottom.bottomMargin);

        // The custom position counts as a top position and keeps the top margin of 80.
        assertEquals(80, ConnectAdHelper.getLayoutParams(ConnectAdHelper.POSITION_CUSTOM, activity).topMargin);
    }

    @Test
    public void convertDpToPixelUsesTheSystemDensity() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // The expected value follows the system density; for example, 16 dp at density 2.0 gives
        // 32 px. The delta allows for float rounding.
        assertEquals(16 * density, ConnectAdHelper.convertDpToPixel(16), 0.001);
    }
}
