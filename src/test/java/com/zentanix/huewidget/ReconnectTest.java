/*
 * Checks later starts, where pairing has left a stored bridge address that the app connects to
 * without searching. The cases are a working bridge, an address where nothing listens, a server
 * that answers lamp requests with an error, an answer that arrives after the screen is destroyed,
 * and the controller's lamp commands. Two tests point the stored address at a local HttpServer,
 * which either returns a fixed error or holds each request on a latch and then forwards it to the
 * paired bridge. Results are read from the dialogs shown, the grid adapter, the controller and
 * lamp state fetched from the bridge.
 */
package com.zentanix.huewidget;

import static com.zentanix.huewidget.HueTestSupport.message;
import static com.zentanix.huewidget.HueTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvaren.huewidget.R;
import com.philips.lighting.hue.sdk.connection.impl.PHBridgeInternal;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentanix.huewidget.data.Lamp;

import huebridge.BridgeStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Job 2: later starts reconnect to the stored bridge. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    /**
     * Pairs before each test, so the stored address and username belong to the rule's bridge
     * unless a test overwrites the address.
     */
    @Rule
    public final HueTestSupport.BridgeRule mBridgeRule = new HueTestSupport.BridgeRule(true);

    private BridgeStandIn mBridge;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mBridge = mBridgeRule.bridge;
    }

    /**
     * Starts the screen without extras, and each call makes a new activity.
     */
    private TabbedConfigurator start() {
        return Robolectric.buildActivity(TabbedConfigurator.class).setup().get();
    }

    /** How many "connecting" progress dialogs were shown. */
    private long connecting() {
        // Counts every ProgressDialog shown so far whose message is the connecting text, whether
        // or not it is still showing, so 2 means a second connection attempt.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
                && ((TextView) d.findViewById(android.R.id.message)).getText().toString()
                        .equals(mContext.getString(R.string.connecting_progress))).count();
    }

    private void waitForLamps(TabbedConfigurator configurator) throws Exception {
        GridView grid = configurator.findViewById(R.id.lamp_grid_view);
        // The adapter stays null until the lamps load, which is why it is checked before counting.
        waitFor("lamps", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            // The names must come in the order Kitchen, Hall, Desk, matching the bridge's ids 1 to
            // 3.
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.lamp_name);
            assertEquals(new String[] {"Kitchen", "Hall", "Desk"}[i], name.getText().toString());
        }
    }

    @Test
    public void reconnectsWithoutSearching() throws Exception {
        TabbedConfigurator configurator = start();
        // Only one connecting dialog is shown at start, for the stored address.
        assertEquals(1, connecting());
        waitForLamps(configurator);
        // The latest dialog is closed once the lamps are loaded.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreachableBridgeOffersRetryAndFindBridge() throws Exception {
        // Started on port 0 and stopped at once, this gives an address where nothing listens.
        BridgeStandIn gone = new BridgeStandIn(0);
        gone.stop();
        HueTestSupport.prefs(mContext).setLastConnectedIPAddress(gone.address());
        TabbedConfigurator configurator = start();
        waitFor("not responding", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mContext.getString(R.string.retry_or_findnew), message(options));

        // The positive button retries the same address, which shows a second connecting dialog and
        // fails again.
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, connecting());
        waitFor("not responding again", () -> ShadowAlertDialog.getLatestAlertDialog() != options);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mContext.getString(R.string.retry_or_findnew), message(again));

        // The neutral button searches instead. Discovery still points at the rule's bridge, so the
        // app connects there, loads its lamps and stores its address in place of the dead one.
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForLamps(configurator);
        assertEquals(mBridge.address(), HueTestSupport.prefs(mContext).getLastConnectedIPAddress());
    }

    @Test
    public void otherBridgeErrorIsShownAsItsMessage() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the stored address.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // Paths ending in /config get an empty object and every other path gets an error
            // array, whose description the app is expected to show as the dialog message.
            String answer = exchange.getRequestURI().getPath().endsWith("/config") ? "{}"
                    : "[{\"error\":{\"type\":1,\"address\":\"/lights\",\"description\":\"unauthorized user\"}}]";
            reply(exchange, answer);
        });
        failing.start();
        try {
            HueTestSupport.prefs(mContext).setLastConnectedIPAddress("127.0.0.1:" + failing.getAddress().getPort());
            start();
            waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("unauthorized user", message(ShadowAlertDialog.getLatestAlertDialog()));
            // The first dialog shown, the connecting one, is closed by the time the error appears.
            assertTrue(!ShadowDialog.getShownDialogs().get(0).isShowing());
        } finally {
            // Stopped in finally, so a failed assert does not leave the server bound.
            failing.stop(0);
        }
    }

    private static void reply(HttpExchange exchange, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // Sends status 200 with the exact body length, writes the bytes, and closing the exchange
        // ends the response.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The screen is closed before the bridge answers; the late answer must not reach it. */
    @Test
    public void bridgeAnswersAfterTheScreenClosed() throws Exception {
        // Each request blocks on this latch until the screen is destroyed, so the bridge's answer
        // can only arrive afterwards.
        CountDownLatch closed = new CountDownLatch(1);
        HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        late.createContext("/", exchange -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Once released, each request is forwarded with its path to the rule's bridge and the
            // answer is relayed, so the connection does succeed, only late.
            reply(exchange, PHBridgeInternal.request("GET", "http://" + mBridge.address() + exchange.getRequestURI(),
                    null).toString());
        });
        late.start();
        try {
            HueTestSupport.prefs(mContext).setLastConnectedIPAddress("127.0.0.1:" + late.getAddress().getPort());
            ActivityController<TabbedConfigurator> screen = Robolectric.buildActivity(TabbedConfigurator.class).setup();
            // Fetched before destroy, because the controller is a process-wide instance that
            // outlives the activity.
            HueController controller = HueController.getInstance(screen.get());
            screen.pause().stop().destroy();
            closed.countDown();
            // isReady turning true shows the late answer was handled. By then the listener must be
            // null, so nothing was handed to the destroyed screen.
            waitFor("connected", controller::isReady);
            assertNull(controller.getmListener());
        } finally {
            late.stop(0);
        }
    }

    /** Job 12: the lamp commands of the controller reach the bridge. */
    @Test
    public void lampCommandsReachTheBridge() throws Exception {
        TabbedConfigurator configurator = start();
        waitForLamps(configurator);
        HueController controller = HueController.getInstance(configurator);
        List<Lamp> lamps = controller.getLamps(false);
        // Index 0 is bridge lamp 1, which must show alert "select". Starting and stopping identify
        // on index 1 must show "lselect" and then "none" on lamp 2.
        controller.singleLampIdentify(lamps.get(0));
        waitFor("flash", () -> alert(1).equals("select"));
        controller.startLampIdentify(lamps.get(1));
        waitFor("long flash", () -> alert(2).equals("lselect"));
        controller.stopLampIdentify(lamps.get(1));
        waitFor("flash to stop", () -> alert(2).equals("none"));
        // The new name is set on the Lamp first, and setLampName sends it; the result is checked
        // on bridge lamp 3.
        lamps.get(2).setName("Porch");
        controller.setLampName(lamps.get(2));
        waitFor("rename", () -> HueTestSupport.lamp(mBridge, mContext, 3).get("name").getAsString().equals("Porch"));

        // After stop, the controller must report that no bridge is connected.
        controller.stop();
        assertFalse(controller.isBridgeConnected());
    }

    private String alert(int lamp) throws Exception {
        return HueTestSupport.lampState(mBridge, mContext, lamp).get("alert").getAsString();
    }
}
