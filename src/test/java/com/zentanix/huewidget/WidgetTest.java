/*
 * Drives the widget provider and the configuration screen under Robolectric against the bridge
 * that the test rule supplies, following a widget from creation to tap, deletion and redraw.
 * Helpers make a widget, read its name label, open the configurator once its lamp grid is filled,
 * store a three-lamp preset bound to a new widget, and hand broadcasts to a provider. Widgets and
 * presets are linked in default shared preferences: "widgetpreset:" plus the widget id holds a
 * preset id, and "preset:" plus that id holds the stored preset. The tests read these keys
 * directly to check what the app wrote.
 */
package com.zentanix.huewidget;

import static com.zentanix.huewidget.HueTestSupport.lampState;
import static com.zentanix.huewidget.HueTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvaren.huewidget.R;
import com.google.gson.JsonObject;
import com.zentanix.huewidget.data.Lamp;
import com.zentanix.huewidget.data.Preset;
import com.zentanix.widget.HueWidgetProvider;

import huebridge.BridgeStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 5 to 7: creating a widget, tapping it, deleting it and redrawing it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Rule
    public final HueTestSupport.BridgeRule mBridgeRule = new HueTestSupport.BridgeRule(true);

    private BridgeStandIn mBridge;

    private final Context mContext = RuntimeEnvironment.getApplication();

    private final AppWidgetManager mWidgets = AppWidgetManager.getInstance(mContext);

    /**
     * The same preferences the app writes, so the tests can read the widget-to-preset links and
     * stored presets back.
     */
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

    @Before
    public void setUp() throws Exception {
        // The bridge comes from the rule for each test; keeping it here lets the tap test read
        // back the lamp states the bridge received.
        mBridge = mBridgeRule.bridge;
    }

    private int newWidget() {
        // Returns a new widget id with widget_layout inflated and bound to the provider, as the
        // launcher would when placing a widget.
        return shadowOf(mWidgets).createWidget(HueWidgetProvider.class, R.layout.widget_layout);
    }

    /**
     * Reads the label from the view that the provider last drew for that widget, so it shows what
     * a user would see.
     */
    private String widgetName(int widgetId) {
        return ((TextView) shadowOf(mWidgets).getViewFor(widgetId).findViewById(R.id.widget_presetname))
                .getText().toString();
    }

    private TabbedConfigurator configure(Intent intent) throws Exception {
        TabbedConfigurator configurator = Robolectric.buildActivity(TabbedConfigurator.class, intent).setup().get();
        GridView grid = configurator.findViewById(R.id.lamp_grid_view);
        // The lamps reach the grid after setup, so clicks on rows would fail until all three
        // children exist.
        waitFor("lamps", () -> grid.getChildCount() == 3);
        return configurator;
    }

    /** A stored preset shown by a new widget: lamp 1 red at 120, lamp 2 off, lamp 3 looping. */
    private int storedPresetWidget(String name) {
        Preset preset = Preset.CreatePreset(mContext);
        Lamp red = new Lamp(1);
        red.setName("Kitchen");
        // Opaque red; the tap test expects it to arrive at the bridge as hue 0 at full saturation.
        red.setColor(0xffff0000);
        red.setBrightness(120);
        Lamp off = new Lamp(2);
        off.setName("Hall");
        // Brightness 0 is what the tap test expects to switch lamp 2 off.
        off.setBrightness(0);
        Lamp loop = new Lamp(3);
        loop.setName("Desk");
        loop.setColorloop(true);
        preset.addLamp(red);
        preset.addLamp(off);
        preset.addLamp(loop);
        preset.setName(name);
        preset.savePreset(mContext);
        int widgetId = newWidget();
        // Writes the link that the delete and redraw tests look up.
        mPrefs.edit().putInt("widgetpreset:" + widgetId, preset.getId()).commit();
        // Draws the preset on the widget now, so the tests start from a widget that already shows
        // its preset.
        HueWidgetProvider.setPresetToWidget(mContext, mWidgets, widgetId, preset.getId());
        return widgetId;
    }

    /** As the system hands a widget's broadcast to its provider. */
    private void deliver(Intent intent) {
        // A new provider for each broadcast; idling the main looper runs the work the provider
        // posted before the test asserts.
        new HueWidgetProvider().onReceive(mContext, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createsAWidgetFromTheChosenLamps() throws Exception {
        int widgetId = newWidget();
        TabbedConfigurator configurator = configure(new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        GridView grid = configurator.findViewById(R.id.lamp_grid_view);
        // Picks the first two lamps; the name dialog's default "Kitchen Hall" is built from the
        // names of these lamps.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        ((ViewPager) configurator.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Idling builds the second page, where the create button lives.
        shadowOf(Looper.getMainLooper()).idle();
        // The preset being edited is held by the application; brightness 99 set here is expected
        // in the saved copy.
        Lamp kitchen = ((HueWidgetApplication) configurator.getApplication()).getPreset().getAllLamps().get(0);
        kitchen.setBrightness(99);

        View create = configurator.findViewById(R.id.create_widget_button);
        assertEquals(View.VISIBLE, create.getVisibility());
        create.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(nameDialog).getView();
        assertEquals("Kitchen Hall", name.getText().toString());
        name.setText("Evening");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Finishing with RESULT_OK and the widget id is what tells the launcher to keep the
        // widget.
        assertTrue(configurator.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configurator).getResultCode());
        assertEquals(widgetId, shadowOf(configurator).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        int presetId = mPrefs.getInt("widgetpreset:" + widgetId, -1);
        Preset saved = Preset.LoadPreset(presetId, mContext);
        assertEquals("Evening", saved.getName());
        assertEquals(2, saved.size());
        assertEquals("Kitchen", saved.getAllLamps().get(0).getName());
        assertEquals(99, saved.getAllLamps().get(0).getBrightness());
        assertEquals(kitchen.getHue(), saved.getAllLamps().get(0).getHue());
        // The screen's listeners are not stored, so the loaded preset and its lamps still change.
        assertFalse(mPrefs.getString("preset:" + presetId, "").contains("Listeners"));
        saved.getAllLamps().get(0).setBrightness(0);
        saved.removeLamp(saved.getAllLamps().get(1));
        // The widget is redrawn at once with the new name and a colour tile bitmap.
        assertEquals("Evening", widgetName(widgetId));
        ImageView tile = shadowOf(mWidgets).getViewFor(widgetId).findViewById(R.id.widget_color);
        assertNotNull(((BitmapDrawable) tile.getDrawable()).getBitmap());
    }

    @Test
    public void withoutAWidgetTheDisabledButtonShows() throws Exception {
        TabbedConfigurator configurator = configure(new Intent());
        // With no widget id in the intent there is nothing to create, so only the disabled button
        // shows.
        assertEquals(View.VISIBLE, configurator.findViewById(R.id.create_widget_disabled_button).getVisibility());
        assertEquals(View.GONE, configurator.findViewById(R.id.create_widget_button).getVisibility());
    }

    @Test
    public void tappingTheWidgetSendsItsPresetToTheLamps() throws Exception {
        int widgetId = storedPresetWidget("Evening");
        HueTestSupport.newProcess();
        shadowOf(mWidgets).getViewFor(widgetId).findViewById(R.id.widget_parent).performClick();
        // The click records its broadcast instead of delivering it, so the first recorded intent
        // is handed to the provider here.
        deliver(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0));

        // Lamp states reach the bridge on a worker thread, so the test waits for lamp 3's
        // colorloop before checking the other lamps.
        waitFor("lamp states", () -> lampState(mBridge, mContext, 3).get("effect").getAsString().equals("colorloop"));
        JsonObject red = lampState(mBridge, mContext, 1);
        assertTrue(red.get("on").getAsBoolean());
        assertEquals(120, red.get("bri").getAsInt());
        // 0xffff0000 becomes hue 0 with saturation at Lamp.SAT_MAX.
        assertEquals(0, red.get("hue").getAsInt());
        assertEquals(Lamp.SAT_MAX, red.get("sat").getAsInt());
        assertFalse(lampState(mBridge, mContext, 2).get("on").getAsBoolean());
    }

    @Test
    public void deletingAWidgetRemovesItsPreset() throws Exception {
        int widgetId = storedPresetWidget("Evening");
        int presetId = mPrefs.getInt("widgetpreset:" + widgetId, -1);
        // The deleted broadcast must remove both the link and the preset it points to.
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertFalse(mPrefs.contains("widgetpreset:" + widgetId));
        assertFalse(mPrefs.contains("preset:" + presetId));
    }

    @Test
    public void bootAndUpdateRedrawEachWidget() throws Exception {
        int evening = storedPresetWidget("Evening");
        int morning = storedPresetWidget("Morning");
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, AppWidgetManager.ACTION_APPWIDGET_UPDATE}) {
            for (int widgetId : new int[] {evening, morning}) {
                Preset preset = Preset.LoadPreset(mPrefs.getInt("widgetpreset:" + widgetId, -1), mContext);
                // Renames each stored preset with the action's last segment plus the widget id;
                // for BOOT_COMPLETED and widget 5 this gives ".BOOT_COMPLETED5", so a widget
                // showing that name was redrawn from storage.
                preset.setName(action.substring(action.lastIndexOf('.')) + widgetId);
                preset.savePreset(mContext);
            }
            Intent broadcast = new Intent(action).setPackage(mContext.getPackageName());
            // Checks that the manifest routes this action to the provider before delivering it
            // here.
            assertEquals(HueWidgetProvider.class.getName(), mContext.getPackageManager()
                    .queryBroadcastReceivers(broadcast, 0).get(0).activityInfo.name);
            deliver(broadcast);
            // Both labels change, so the provider redraws every widget on this action, not only
            // one.
            assertEquals(action.substring(action.lastIndexOf('.')) + evening, widgetName(evening));
            assertEquals(action.substring(action.lastIndexOf('.')) + morning, widgetName(morning));
        }
    }
}
