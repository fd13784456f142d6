package com.zentanix.huewidget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.connection.impl.PHBridgeInternal;
import com.zentanix.hueconnect.HueSharedPreferences;
import com.zentanix.hueconnect.PHWizardAlertDialog;
import com.zentanix.view.gl.GLBackgroundView;

import huebridge.BridgeStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/** Starts the bridge stand-in, pairs with it and waits on the app's asynchronous work. */
public final class HueTestSupport {

    private HueTestSupport() {
    }

    /**
     * The app keeps process-wide singletons, which would carry the previous test's application and
     * bridge into the next test: forget them, as a new process would.
     */
    public static void newProcess() throws Exception {
        PHHueSDK.getInstance().destroySDK();
        for (Object[] single : new Object[][] {{HueController.class, "sInstance"},
                {HueSharedPreferences.class, "instance"}, {PHHueSDK.class, "sInstance"},
                {PHWizardAlertDialog.class, "dialogs"}}) {
            field((Class<?>) single[0], (String) single[1]).set(null, null);
        }
        ((Map<?, ?>) field(GLBackgroundView.class, "mPaths").get(null)).clear();
        System.clearProperty(PHBridgeSearchManager.DISCOVERY_SETTING);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Around each test: a new process and a bridge stand-in, which the app has paired with when
     * asked; after it, both are stopped.
     */
    public static class BridgeRule extends ExternalResource {
        private final boolean mPaired;

        public BridgeStandIn bridge;

        public BridgeRule(boolean paired) {
            mPaired = paired;
        }

        @Override
        protected void before() throws Throwable {
            newProcess();
            bridge = startBridge();
            if (mPaired) {
                pair(bridge, RuntimeEnvironment.getApplication());
            }
        }

        @Override
        protected void after() {
            try {
                newProcess();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            bridge.stop();
        }
    }

    /** A bridge with lamps 1 Kitchen, 2 Hall and 3 Desk, which the search finds. */
    public static BridgeStandIn startBridge() throws Exception {
        BridgeStandIn bridge = new BridgeStandIn(0, "Kitchen", "Hall", "Desk");
        System.setProperty(PHBridgeSearchManager.DISCOVERY_SETTING, bridge.discoveryUrl());
        return bridge;
    }

    /** Leaves what a finished pairing leaves: the app's username on the bridge, its address stored. */
    public static void pair(BridgeStandIn bridge, Context context) throws Exception {
        bridge.pressLinkButton();
        JsonObject body = new JsonObject();
        body.addProperty("devicetype", "test");
        body.addProperty("username", prefs(context).getUsername());
        PHBridgeInternal.answer("POST", "http://" + bridge.address() + "/api", body);
        prefs(context).setLastConnectedIPAddress(bridge.address());
    }

    public static HueSharedPreferences prefs(Context context) {
        return HueSharedPreferences.getInstance(context.getApplicationContext());
    }

    /** The state of a lamp as the bridge holds it. */
    public static JsonObject lampState(BridgeStandIn bridge, Context context, int id) throws Exception {
        return lamp(bridge, context, id).getAsJsonObject("state");
    }

    public static JsonObject lamp(BridgeStandIn bridge, Context context, int id) throws Exception {
        return PHBridgeInternal.answer("GET", "http://" + bridge.address() + "/api/"
                + prefs(context).getUsername() + "/lights/" + id, null).getAsJsonObject();
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the check holds, for at most the given seconds. */
    public static void waitFor(String what, int seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static void waitFor(String what, Check check) throws Exception {
        waitFor(what, 10, check);
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
