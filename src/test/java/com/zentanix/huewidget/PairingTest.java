/*
 * Runs the first-start pairing flow against a bridge the app has not paired with, driving the
 * app's dialogs and the pushlink activity. searchUntilPushlink accepts the find-bridge dialog,
 * sees a progress dialog while the search runs, and waits until the configurator starts
 * PHPushlinkActivity for a result. Each test then builds that activity from the same intent and
 * hands its result back with receiveResult, because Robolectric neither runs started activities
 * nor returns their results by itself. Setting or clearing the discovery property decides whether
 * the next search finds the bridge.
 */
package com.zentanix.huewidget;

import static com.zentanix.huewidget.HueTestSupport.message;
import static com.zentanix.huewidget.HueTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ProgressBar;

import org.robolectric.RuntimeEnvironment;

import com.fenvaren.huewidget.R;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.zentanix.hueconnect.PHPushlinkActivity;

import huebridge.BridgeStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: pairing a new bridge, from the first start. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * false: the rule starts the bridge and sets discovery but does not pair, so the screen opens
     * on the find-bridge prompt.
     */
    @Rule
    public final HueTestSupport.BridgeRule mBridgeRule = new HueTestSupport.BridgeRule(false);

    private BridgeStandIn mBridge;

    private Context mContext = RuntimeEnvironment.getApplication();

    private TabbedConfigurator mConfigurator;

    @Before
    public void setUp() throws Exception {
        mBridge = mBridgeRule.bridge;
        // With no stored pairing, the first dialog the screen shows is the find-bridge prompt that
        // each test reads.
        mConfigurator = Robolectric.buildActivity(TabbedConfigurator.class).setup().get();
    }

    private String text(int id) {
        return mContext.getString(id);
    }

    /** Find bridge, search, connect: the bridge asks for its link button and pushlink starts. */
    private Intent searchUntilPushlink() throws Exception {
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.first_find_bridge), message(first));
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // peek leaves the started intent in place, and the get below takes it.
        waitFor("pushlink", () -> shadowOf(mConfigurator).peekNextStartedActivityForResult() != null);
        Intent pushlink = shadowOf(mConfigurator).getNextStartedActivityForResult().intent;
        assertEquals(PHPushlinkActivity.class.getName(), pushlink.getComponent().getClassName());
        // The search's progress dialog is closed by the time pushlink starts.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        return pushlink;
    }

    @Test
    public void pairsWhenTheLinkButtonIsPressed() throws Exception {
        Intent intent = searchUntilPushlink();
        PHPushlinkActivity pushlink = Robolectric.buildActivity(PHPushlinkActivity.class, intent).setup().get();
        ProgressBar countdown = pushlink.findViewById(R.id.countdownPB);
        // Waits until the countdown has moved, so the button is pressed while pushlink is already
        // polling.
        waitFor("countdown", () -> countdown.getProgress() >= 2);

        // With the link button pressed, pairing completes. Pushlink finishes with RESULT_OK, and
        // the bridge's address is stored as the last connected one.
        mBridge.pressLinkButton();
        waitFor("connection", pushlink::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pushlink).getResultCode());
        assertEquals(mBridge.address(), HueTestSupport.prefs(mContext).getLastConnectedIPAddress());

        // The result is passed back by hand, and with it the configurator fills the grid adapter
        // with the bridge's three lamps.
        shadowOf(mConfigurator).receiveResult(intent, Activity.RESULT_OK, null);
        GridView grid = mConfigurator.findViewById(R.id.lamp_grid_view);
        waitFor("lamps", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
    }

    @Test
    public void linkButtonNeverPressedFailsAndRetrySearchesAgain() throws Exception {
        Intent intent = searchUntilPushlink();
        PHPushlinkActivity pushlink = Robolectric.buildActivity(PHPushlinkActivity.class, intent).setup().get();
        ProgressBar countdown = pushlink.findViewById(R.id.countdownPB);
        // With no button press, pushlink runs its countdown to the end, so the wait allows 45
        // seconds instead of the default 10.
        waitFor("pushlink to give up", 45, pushlink::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pushlink).getResultCode());
        // The bar is full when pushlink gives up.
        assertEquals(countdown.getMax(), countdown.getProgress());

        // The cancelled result makes the configurator show the authentication-failed dialog.
        shadowOf(mConfigurator).receiveResult(intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.authentication_failed), message(failed));

        // Discovery is cleared before retrying, so could_not_find_bridge can only come from a new
        // search and not from reuse of the earlier result.
        System.clearProperty(PHBridgeSearchManager.DISCOVERY_SETTING);
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Compares identity because the old dialog stays the latest until the search ends.
        waitFor("search to fail", () -> ShadowAlertDialog.getLatestAlertDialog() != failed);
        assertEquals(text(R.string.could_not_find_bridge), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void noBridgeFoundOffersRetry() throws Exception {
        // Cleared before the first search, so that search finds nothing.
        System.clearProperty(PHBridgeSearchManager.DISCOVERY_SETTING);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("search to fail", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.could_not_find_bridge), message(retry));

        // With the discovery URL restored, the retried search finds the bridge and goes on to
        // start pushlink.
        System.setProperty(PHBridgeSearchManager.DISCOVERY_SETTING, mBridge.discoveryUrl());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("pushlink", () -> shadowOf(mConfigurator).peekNextStartedActivityForResult() != null);
    }
}
