/*
 * Launches the configurator as a widget configure activity and prints what the screen shows to
 * standard output, asserting nothing. It starts a bridge only when the discovery property is
 * unset, registers a widget with the shadow AppWidgetManager to get a widget id, and after one
 * idle prints the title, the action bar tabs, every visible text in the window and the contents of
 * each dialog still showing.
 */
package com.zentanix.huewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvaren.huewidget.R;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.zentanix.widget.HueWidgetProvider;

import huebridge.BridgeStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on its host here, Robolectric: brings up the bridge stand-in (unless
 * -Dhue.discovery.url points at one already running), launches TabbedConfigurator as the home
 * screen does when a widget is added, and prints what the screen shows.
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // When the property is already set, the app's search uses that URL and no bridge is
        // started here.
        if (System.getProperty(PHBridgeSearchManager.DISCOVERY_SETTING) == null) {
            BridgeStandIn bridge = HueTestSupport.startBridge();
            System.out.println("bridge stand-in at " + bridge.address());
        }
        // createWidget registers a widget of the provider's class with the given layout and
        // returns its id, which then goes into the configure intent.
        int widgetId = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(HueWidgetProvider.class, R.layout.widget_layout);
        TabbedConfigurator configurator = Robolectric.buildActivity(TabbedConfigurator.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        // A single idle with no wait on the bridge, so lamps that arrive later are missing from
        // the output.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + configurator.getTitle() + ", tabs:");
        for (int i = 0; i < configurator.getActionBar().getTabCount(); i++) {
            System.out.println("  [" + configurator.getActionBar().getTabAt(i).getText() + "]");
        }
        print(configurator.getWindow().getDecorView(), "  ");
        // getShownDialogs also keeps dialogs that have since closed, so only those still showing
        // are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    /** Each shown text on the screen, buttons in brackets. */
    private static void print(View view, String indent) {
        // Skips a view that is not visible together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text print nothing. Buttons are TextViews, so they are printed
        // here too, in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(indent + (view instanceof android.widget.Button ? "[" + text + "]" : text));
        }
        // Children keep the same indent, so the output is a flat list in tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
