package com.alveren.aina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alveren.aina.hardware.DeviceService;
import com.alveren.aina.production.R;
import com.alveren.aina.provider.AinaContentProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.instruction.CodeInstructionFragment;
import configserver.ConfigServer;

/**
 * An audio-jack meter's test from its start to a saved reading; the runner stand-in is played by
 * calling AinaRunner.updateUI, as the native runner does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMeterTest {
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Aina", Context.MODE_PRIVATE);
    }

    /** Starts the config server on the given folder and the app by an action, as a user would. */
    private MainActivity start(Path folder, int action) throws Exception {
        server = ConfigServer.start(8765, folder);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, DeviceService.class),
                Robolectric.buildService(DeviceService.class).create().get().onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app.getString(action))).setup().get();
        waitUntil(() -> prefs().getBoolean("audioSetupDone", false));
        return activity;
    }

    private static Fragment current(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) current(activity).getView().findViewById(id)).getText().toString();
    }

    private static void enterCode(MainActivity activity, String code) {
        assertTrue(current(activity) instanceof CodeInstructionFragment);
        ((EditText) current(activity).getView().findViewById(R.id.etCode)).setText(code);
        current(activity).getView().findViewById(R.id.llCodeOk).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString();
    }

    @Test
    public void glucoseTestFromActionToSavedReading() throws Exception {
        MainActivity activity = start(Paths.get("stubs/config-server").toAbsolutePath(), R.string.action_glucose);
        enterCode(activity, "B12");
        waitUntil(() -> "B12".equals(prefs().getString("strip_code_betachek", null)));
        assertEquals(activity.getString(R.string.plug_in_device), text(activity, R.id.tvInstruction));

        activity.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG")
                .putExtra("state", 1).putExtra("microphone", 1));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.insert_strip_fresh), text(activity, R.id.tvInstruction));

        AinaRunner.updateUI("BETACHEK_APPLY_SAMPLE", -1);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.apply_sample), text(activity, R.id.tvInstruction));

        AinaRunner.updateUI("WITHIN_RANGE", 105);
        ShadowLooper.idleMainLooper();
        assertEquals(String.format(activity.getString(R.string.glucose_reading_format), 105f),
                text(activity, R.id.tvReading));
        Cursor saved = activity.getContentResolver().query(AinaContentProvider.CONTENT_URI,
                new String[] {"value", "type"}, null, null, null);
        assertTrue(saved.moveToFirst());
        assertEquals(105f, saved.getFloat(0), 0.001);
        assertEquals(4, saved.getInt(1));

        current(activity).getView().findViewById(R.id.btnDone).performClick();
        assertEquals(activity.getString(R.string.showing_reading_items_dispose), text(activity, R.id.tvInstruction));
        current(activity).getView().findViewById(R.id.btnNext).performClick();
        assertNull(current(activity));

        activity.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lowAndHighReadings() throws Exception {
        MainActivity activity = start(Paths.get("stubs/config-server").toAbsolutePath(), R.string.action_glucose);
        activity.updateUI2(android.util.Pair.create("LOW", 20.0));
        String low = String.format(activity.getString(R.string.glucose_reading_format), 20f);
        assertEquals(String.format(activity.getString(R.string.low_reading), low), text(activity, R.id.tvReading));
        activity.updateUI2(android.util.Pair.create("HIGH", 600.0));
        String high = String.format(activity.getString(R.string.glucose_reading_format), 600f);
        assertEquals(String.format(activity.getString(R.string.high_reading), high), text(activity, R.id.tvReading));

    }

    @Test
    public void configWithWrongMd5IsRefused() throws Exception {
        Path folder = Files.createTempDirectory("config");
        Files.createDirectories(folder.resolve("json"));
        Files.write(folder.resolve("json/BETACHEK_B99.json"), "{\"stripCode\":\"B99\"}".getBytes());
        Files.write(folder.resolve("json/BETACHEK_B99.md5"), "00000000000000000000000000000000".getBytes());
        MainActivity activity = start(folder, R.string.action_glucose);
        enterCode(activity, "B99");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.error_config_setup_failure), dialogMessage());
        assertNull(prefs().getString("strip_code_betachek", null));
    }

    @Test
    public void unsupportedOsShowsItsError() throws Exception {
        Path folder = Files.createTempDirectory("config");
        Files.createDirectories(folder.resolve("xml"));
        Files.write(folder.resolve("xml/ANDROID_METADATA_SERVER.xml"), ("<metadata><MaxDaysUntilCheckin>30"
                + "</MaxDaysUntilCheckin><SupportedDeviceModelList>robolectric:44100, 512, 5"
                + "</SupportedDeviceModelList><SupportedOSAppVersionMap>21:28|26:28</SupportedOSAppVersionMap>"
                + "</metadata>").getBytes());
        MainActivity activity = start(folder, R.string.action_glucose);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.error_unsupported_os_new), dialogMessage());
    }

    @Test
    public void tappingAPacketTimeoutWarningRaisesItsError() throws Exception {
        MainActivity activity = start(Paths.get("stubs/config-server").toAbsolutePath(), R.string.action_glucose);
        activity.updateUI2(android.util.Pair.create("BETACHEK_INSERT_STRIP", -1.0));
        activity.updateUI2(android.util.Pair.create("WARNING_PACKET_TIMEOUT", -1.0));
        assertEquals(activity.getString(R.string.warning_packet_timeout), text(activity, R.id.tvInstructionWarning));
        current(activity).getView().findViewById(R.id.llInstructionWarning).performClick();
        assertEquals(activity.getString(R.string.error_warning_packet_timeout), dialogMessage());
    }
}
