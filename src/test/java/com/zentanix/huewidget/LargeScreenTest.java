/*
 * Starts TabbedConfigurator with large landscape qualifiers against a paired bridge and checks
 * that the large layout holds both pages: large_base is present and there is no pager. Choosing a
 * lamp and confirming then puts its marker on the colour view of the same screen.
 */
package com.zentanix.huewidget;

import static com.zentanix.huewidget.HueTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import com.fenvaren.huewidget.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 10: on a large screen both pages stand on one landscape screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class LargeScreenTest {

    /**
     * Pairs before the test, so the screen loads the bridge's lamps at once.
     */
    @Rule
    public final HueTestSupport.BridgeRule mBridgeRule = new HueTestSupport.BridgeRule(true);

    @Test
    public void bothPagesShowOnOneScreen() throws Exception {
        TabbedConfigurator configurator = Robolectric.buildActivity(TabbedConfigurator.class).setup().get();
        assertNotNull(configurator.findViewById(R.id.large_base));
        assertNull(configurator.findViewById(R.id.pager));
        GridView grid = configurator.findViewById(R.id.lamp_grid_view);
        waitFor("lamps", () -> grid.getChildCount() == 3);

        // Choosing Hall and confirming gives exactly one marker, with no page change, since there
        // is no pager to turn.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        configurator.findViewById(R.id.confirm_lamp_choice).performClick();
        ViewGroup markers = configurator.findViewById(R.id.lamp_bounding_box);
        assertEquals(1, markers.getChildCount());
    }
}
