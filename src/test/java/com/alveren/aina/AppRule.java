/*
 * JUnit rule that starts MainActivity the way a user does and holds the helpers the UI tests
 * share. It serves a config folder over a local HTTP server, binds DeviceService, builds the
 * activity and waits until the server check-in lands in the Aina preferences. The static helpers
 * stand in for the system and the user: the test picker, scanner results, typed codes, the
 * headset-plug broadcast, Back and the native runner. Each helper idles the main looper, so the
 * screen is settled before the test asserts. start must run before the other helpers, and after
 * stops the server that start began.
 */
package com.alveren.aina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.alveren.aina.hardware.DeviceService;
import com.alveren.aina.production.R;
import com.google.zxing.client.android.Intents;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.instruction.CodeInstructionFragment;
import device.protocol.TestType;

/**
 * The app started as a user starts it, behind its server check-in: the config server replacement
 * runs first (stubs/config-server, or a test's own folder), DeviceService is there to be bound, and
 * MainActivity starts once both are; the start waits for the check-in. The server stops after the
 * test.
 */
public class AppRule extends ExternalResource {
    /**
     * Resolved against the working directory, so tests must run from the folder that holds
     * stubs/config-server.
     */
    public static final Path CONFIGS = Paths.get("stubs/config-server").toAbsolutePath();

    /**
     * Kept so that after can stop it; it stays null when a test never starts the app.
     */
    private HttpServer server;
    /**
     * Public so tests can drive the activity's lifecycle after start.
     */
    public ActivityController<MainActivity> controller;

    public static SharedPreferences prefs() {
        // The app's private preferences file, where the check-in time, lot codes and setup flags
        // are read back.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Aina", Context.MODE_PRIVATE);
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds. Each round idles the main looper so
        // results posted from background work get delivered, and the final check turns a timeout
        // into a test failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts MainActivity by its launcher intent, with the stub configs served. */
    public MainActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package's own launch intent, so MainActivity starts as it would from the home
        // screen.
        return start(CONFIGS, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts MainActivity by one of its actions, with the stub configs served. */
    public MainActivity start(int action) throws Exception {
        // action is a string resource id whose text is the intent action.
        return start(CONFIGS, new Intent(RuntimeEnvironment.getApplication().getString(action)));
    }

    public MainActivity start(Path configs, Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The server must be listening before the activity is built, because the check-in is
        // awaited as part of the start.
        server = configserver.ConfigServer.start(8765, configs);
        // bindService for DeviceService is answered with the binder from a separately created
        // service instance, so the activity's bind connects.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, DeviceService.class), new ComponentName(app, DeviceService.class),
                Robolectric.buildService(DeviceService.class).create().get().onBind(null));
        // setup takes the activity through create, start and resume before the wait.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // A nonzero appMetadataLastUpdated means the check-in has finished and stored its time.
        waitUntil(() -> prefs().getLong("appMetadataLastUpdated", 0) > 0);
        return controller.get();
    }

    @Override
    protected void after() {
        if (server != null) {
            // stop(0) closes the server at once, without a grace period for open exchanges.
            server.stop(0);
        }
    }

    /** Starts the activity that the given one just asked for, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails unless the last started activity has the expected class.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Select a test, then the type in its list. */
    public static void choose(MainActivity main, TestType type) {
        main.findViewById(R.id.btnTestSelect).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        TestSelectActivity select = Robolectric.buildActivity(TestSelectActivity.class, request.intent).setup().get();
        shadowOf((ListView) select.findViewById(R.id.lvMenuList))
                .performItemClick(TestType.getEnabledTestTypes(main).indexOf(type));
        // The picker's result is handed back to MainActivity, as the system would do between real
        // activities.
        shadowOf(main).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Taps Scan on the code step; the scanner reads the code off the strip bag. */
    public static void scanCode(MainActivity main, String code) {
        main.findViewById(R.id.llCodeScan).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRCodeScanningActivity.class.getName(), request.intent.getComponent().getClassName());
        // The scanner activity is skipped: a RESULT_OK carrying the code under zxing's Scan.RESULT
        // key goes straight back, as a successful scan returns.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        ShadowLooper.idleMainLooper();
    }

    /** Types the code on the code step and taps OK. */
    public static void enterCode(MainActivity main, String code) {
        Fragment step = main.getFragmentManager().findFragmentById(R.id.flFragmentContainer);
        assertTrue(step instanceof CodeInstructionFragment);
        ((EditText) step.getView().findViewById(R.id.etCode)).setText(code);
        step.getView().findViewById(R.id.llCodeOk).performClick();
        // 200 ms of looper time lets the code step's delayed work run after OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The meter is plugged into the audio jack. */
    public static void plugIn(MainActivity main) {
        // state 1 reports a plug inserted, and microphone 1 a plug with a microphone.
        main.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1).putExtra("microphone", 1));
        ShadowLooper.idleMainLooper();
    }

    /** The phone's Back key, as the framework's Activity.onBackPressed plays it. */
    public static void back(Activity activity) {
        // Pops the top fragment transaction if there is one; otherwise it finishes the activity.
        if (!activity.getFragmentManager().popBackStackImmediate()) {
            activity.finish();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The native runner sends a status. */
    public static void runner(String status, double value) {
        // The static callback runs on the test thread; idling the looper then runs whatever it
        // posted to the main thread.
        AinaRunner.updateUI(status, value);
        ShadowLooper.idleMainLooper();
    }
}
