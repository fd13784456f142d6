/*
 * Drives TabbedConfigurator under Robolectric against a bridge that the rule starts and pairs
 * before each test, and checks lamp choice, colour dragging and brightness, the options menu, the
 * background beams and the ad view. setUp launches the screen with a widget id extra and waits for
 * the grid's three lamp cells, so each test starts from the bridge's lamps in the order Kitchen,
 * Hall, Desk. Taps go through tap(), which idles the main looper so the work a click posts has run
 * before the asserts. Effects on the bridge are polled with waitFor, because the app sends them
 * asynchronously and the test reads them back from the bridge.
 */
package com.zentanix.huewidget;

import static com.zentanix.huewidget.HueTestSupport.lampState;
import static com.zentanix.huewidget.HueTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import com.fenvaren.huewidget.R;
import com.google.android.gms.ads.AdView;
import com.zentanix.huewidget.data.Lamp;
import com.zentanix.huewidget.data.Preset;
import com.zentanix.view.CheckableTextView;
import com.zentanix.view.gl.GLBackgroundView;
import com.zentanix.view.gl.Rectangle;

import huebridge.BridgeStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/** Jobs 3, 4, 8, 9 and 11 on the phone screen: lamps, colours and brightness, menu, beams, ad. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguratorTest {

    /**
     * The true argument pairs the app with the bridge before the screen starts, so the screen
     * connects to the stored address and loads lamps instead of opening the search dialogs.
     */
    @Rule
    public final HueTestSupport.BridgeRule mBridgeRule = new HueTestSupport.BridgeRule(true);

    /**
     * Read from the rule in setUp because the rule makes a new bridge for each test; used to read
     * lamp state as the bridge holds it.
     */
    private BridgeStandIn mBridge;

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Kept so that beamsFollowTheChosenLamps can drive the rest of the lifecycle, pause, stop and
     * destroy, on the same activity.
     */
    private ActivityController<TabbedConfigurator> mScreen;

    private TabbedConfigurator mConfigurator;

    private GridView mGrid;

    @Before
    public void setUp() throws Exception {
        mBridge = mBridgeRule.bridge;
        mScreen = Robolectric.buildActivity(TabbedConfigurator.class, new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup();
        mConfigurator = mScreen.get();
        mGrid = mConfigurator.findViewById(R.id.lamp_grid_view);
        // Lamps come from the bridge asynchronously, and the grid has three children only once all
        // of them are laid out; the tests index cells 0 to 2 in that order.
        waitFor("lamps", () -> mGrid.getChildCount() == 3);
    }

    /**
     * Uses the child index among the laid-out cells, which matches the adapter position here
     * because all three cells are present.
     */
    private CheckableTextView cell(int position) {
        return (CheckableTextView) mGrid.getChildAt(position);
    }

    /**
     * Goes through the grid's item-click path, as a user's tap would, then idles the main looper
     * so the work posted by the click has run before the caller asserts.
     */
    private void tap(int position) {
        mGrid.performItemClick(cell(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The preset being edited. */
    private Preset preset() {
        return ((HueWidgetApplication) mConfigurator.getApplication()).getPreset();
    }

    @Test
    public void choosingLampsFillsThePresetAndFlashesTheLamp() throws Exception {
        View confirm = mConfigurator.findViewById(R.id.confirm_lamp_choice);
        // While no lamp is chosen, confirm stays disabled.
        assertFalse(confirm.isEnabled());

        // Position 1 is Hall, which the bridge holds as id 2, so the flash is read from lamp 2 as
        // alert "select".
        tap(1);
        assertTrue(cell(1).isChecked());
        assertEquals("Hall", preset().getAllLamps().get(0).getName());
        waitFor("flash", () -> lampState(mBridge, mContext, 2).get("alert").getAsString().equals("select"));
        assertTrue(confirm.isEnabled());

        // A second tap on the same cell takes the lamp out again, which empties the preset and
        // disables confirm.
        tap(1);
        assertEquals(0, preset().size());
        assertFalse(confirm.isEnabled());

        // The all-lamps toggle adds all three lamps, and a second click removes them all.
        CheckableTextView all = mConfigurator.findViewById(R.id.all_lamps_view);
        all.performClick();
        assertEquals(3, preset().size());
        all.performClick();
        assertEquals(0, preset().size());

        // With Kitchen chosen, confirm turns the pager to page 1, and the back key turns it back
        // to page 0.
        tap(0);
        ViewPager pager = mConfigurator.findViewById(R.id.pager);
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        mConfigurator.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, pager.getCurrentItem());
    }

    /**
     * Down time and event time are both the current uptime. The x and y values are the final touch
     * point, and callers have already added the window offset to them.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void draggingAndBrightnessReachTheBridge() throws Exception {
        // Kitchen and Desk are chosen, so the colour page is expected to show one marker for each,
        // two in all.
        tap(0);
        tap(2);
        ((ViewPager) mConfigurator.findViewById(R.id.pager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup markers = mConfigurator.findViewById(R.id.lamp_bounding_box);
        assertEquals(2, markers.getChildCount());

        View marker = markers.getChildAt(0);
        // Each marker carries its Lamp as a tag, which lets the test read that lamp's hue and
        // saturation after the drag.
        Lamp lamp = (Lamp) marker.getTag();
        int[] frame = new int[2];
        ((View) markers.getParent()).getLocationInWindow(frame);
        View gamut = mConfigurator.findViewById(R.id.color_gamut);
        // The marker's corner lands at the middle of the gamut, inside its solid shape.
        float x = frame[0] + gamut.getWidth() / 2f + marker.getWidth() / 2f;
        float y = frame[1] + gamut.getHeight() / 2f + marker.getHeight() / 2f;
        marker.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The down event alone marks the marker as selected.
        assertTrue(marker.isSelected());
        SeekBar brightness = mConfigurator.findViewById(R.id.brightness_seekbar);
        // Adding BRIGHTNESSBAROFFSET makes a progress of 100 plus the offset stand for brightness
        // 100, which is the bri value the wait below expects on the bridge.
        brightness.setProgress(100 + ColorSelectionFragment.BRIGHTNESSBAROFFSET);
        // Brightness is set before the move, so the bridge can be expected to hold both the new
        // hue and bri 100.
        marker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y));
        // The gamut's shape is #FF7A00: hue 28.7 degrees, full saturation.
        assertEquals(5226, lamp.getHue(), 60);
        assertEquals(Lamp.SAT_MAX, lamp.getSaturation());
        // Compares against the hue the Lamp object reports, so the check is that the value the app
        // computed reached the bridge, not a fixed number.
        waitFor("colour on the bridge", () -> lampState(mBridge, mContext, lamp.getId()).get("hue").getAsInt() == lamp.getHue()
                && lampState(mBridge, mContext, lamp.getId()).get("bri").getAsInt() == 100);

        // Over the gamut's empty corner the lamp keeps its colour.
        marker.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, frame[0] + marker.getWidth() / 2f + 1,
                frame[1] + marker.getHeight() / 2f + 1));
        // The point lies one pixel inside the top-left corner, offset by half the marker as in the
        // first move.
        assertEquals(5226, lamp.getHue(), 60);

        // A progress of 0 is expected to switch the lamp off on the bridge rather than set a
        // brightness.
        brightness.setProgress(0);
        waitFor("lamp off", () -> !lampState(mBridge, mContext, lamp.getId()).get("on").getAsBoolean());
    }

    /** Job 8: the first menu item is hidden, the other two act. */
    @Test
    public void menuExplainsTheWidgetAndOpensTheStore() {
        // The activity fills this RoboMenu in onCreateOptionsMenu, and returning true means the
        // menu is to be shown.
        Menu menu = new RoboMenu(mConfigurator);
        assertTrue(mConfigurator.onCreateOptionsMenu(menu));
        assertFalse(menu.getItem(0).isVisible());
        assertTrue(menu.findItem(R.id.where_widget).isVisible());
        assertTrue(menu.findItem(R.id.rate).isVisible());

        // Selecting where_widget shows an alert dialog whose message must equal the
        // where_widget_text string.
        mConfigurator.onOptionsItemSelected(menu.findItem(R.id.where_widget));
        assertEquals(mContext.getString(R.string.where_widget_text),
                HueTestSupport.message(ShadowAlertDialog.getLatestAlertDialog()));

        // Selecting rate is read back as the next activity started on the application: a VIEW
        // intent with a market URI and FLAG_ACTIVITY_NEW_TASK set.
        mConfigurator.onOptionsItemSelected(menu.findItem(R.id.rate));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Job 9: one beam for each chosen lamp. */
    @Test
    public void beamsFollowTheChosenLamps() throws Exception {
        Field paths = GLBackgroundView.class.getDeclaredField("mPaths");
        paths.setAccessible(true);
        // mPaths is static, read with a null instance, so every GLBackgroundView shares it, which
        // is why the rule clears it between tests. The test holds the live map and sees later taps
        // change it.
        Map<?, ?> beams = (Map<?, ?>) paths.get(null);
        tap(0);
        tap(2);
        // The map is keyed by Lamp, so its key set must equal the preset's chosen lamps, Kitchen
        // and Desk.
        assertEquals(new HashSet<Object>(preset().getAllLamps()), beams.keySet());
        // Taking Kitchen out drops its beam and leaves only Desk's.
        tap(0);
        assertEquals(1, beams.size());
        assertEquals("Desk", ((Lamp) beams.keySet().iterator().next()).getName());

        // The lamps outlive the screen in the controller's list: leaving it frees its beams from them.
        mScreen.pause().stop().destroy();
        // mListeners is private on Lamp and is read by reflection. After destroy, each lamp the
        // controller holds must have an empty list.
        Field listeners = Lamp.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        // These are the controller's lamp objects, which the destroyed screen had registered on.
        for (Lamp lamp : HueController.getInstance(mContext).getLamps(false)) {
            assertEquals(0, ((List<?>) listeners.get(lamp)).size());
        }
    }

    /** Job 9: lamps taken out on the UI thread while the GL thread draws a frame. */
    @Test
    public void removingLampsDuringAFrame() throws Exception {
        tap(0);
        tap(1);
        // All three lamps are chosen before the frame is drawn.
        tap(2);
        GLBackgroundView background = mConfigurator.findViewById(R.id.ls_background_view);
        Field beam = GLBackgroundView.class.getDeclaredField("mBeamRectangle");
        beam.setAccessible(true);
        // Set by reflection so that onDrawFrame has a beam rectangle to draw without any GL setup.
        beam.set(background, new Rectangle(0, 0, 0, 10, 10));
        boolean[] drawn = {false};
        // The proxy GL10 returns null for every call, so nothing is rendered. Its first
        // glDrawElements takes out Hall and Desk from inside the frame, as the UI thread would
        // while the GL thread is drawing.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    // drawn makes the removal happen once, so the later draw calls of the same
                    // frame run after the lamps are gone.
                    if (method.getName().equals("glDrawElements") && !drawn[0]) {
                        drawn[0] = true;
                        tap(1);
                        tap(2);
                    }
                    return null;
                });
        // The frame must finish without failing while its lamps change, and only Kitchen is left
        // in the preset.
        background.onDrawFrame(gl);
        assertEquals(1, preset().size());
    }

    /** Job 11: the colour page carries the ad banner. */
    @Test
    public void colourPageHasTheAdBanner() {
        // Found without turning to the colour page, so the banner is already in the view tree when
        // the screen opens.
        assertTrue(mConfigurator.findViewById(R.id.color_selection_ad_view) instanceof AdView);
    }
}
