/*
 * Runs audio-jack meter tests through MainActivity. pluggedIn starts glucose by its action, enters
 * lot code B12, waits for it to download and plugs in the meter. Each test then plays runner
 * statuses and checks the instruction text, the reading line, dialogs or the provider row. Two
 * tests swap in their own config folder, built by configs with only the server metadata, to make
 * the lot code or the check-in fail. current, text and dialogMessage read the step fragment and
 * the latest dialog for the assertions.
 */
package com.alveren.aina;

import static com.alveren.aina.AppRule.enterCode;
import static com.alveren.aina.AppRule.plugIn;
import static com.alveren.aina.AppRule.prefs;
import static com.alveren.aina.AppRule.runner;
import static com.alveren.aina.AppRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.alveren.aina.production.R;
import com.alveren.aina.provider.AinaContentProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;


/**
 * An audio-jack meter's test from its start to a saved reading; the runner stand-in is played by
 * calling AinaRunner.updateUI, as the native runner does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMeterTest {
    @Rule
    public final AppRule app = new AppRule();

    /** Glucose by its action, its lot code B12 downloaded, the meter plugged in. */
    private MainActivity pluggedIn() throws Exception {
        MainActivity activity = app.start(R.string.action_glucose);
        // Started by the action, the audio setup flag is already set, so the code step comes next.
        assertTrue(prefs().getBoolean("audioSetupDone", false));
        enterCode(activity, "B12");
        // The code counts as downloaded once its stored value appears.
        waitUntil(() -> "B12".equals(prefs().getString("strip_code_betachek", null)));
        assertEquals(activity.getString(R.string.plug_in_device), text(activity, R.id.tvInstruction));
        plugIn(activity);
        assertEquals(activity.getString(R.string.insert_strip_fresh), text(activity, R.id.tvInstruction));
        return activity;
    }

    /** A temporary config server folder with the server's metadata. */
    private static Path configs() throws Exception {
        // A fresh temporary folder per call, with json and xml folders and a copy of the stub
        // metadata. The check-in still succeeds, but no lot code config exists until a test writes
        // one.
        Path folder = Files.createTempDirectory("config");
        Files.createDirectories(folder.resolve("json"));
        Files.createDirectories(folder.resolve("xml"));
        Files.copy(AppRule.CONFIGS.resolve("xml/ANDROID_METADATA_SERVER.xml"), folder.resolve("xml/ANDROID_METADATA_SERVER.xml"));
        return folder;
    }

    private static Fragment current(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) current(activity).getView().findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString();
    }

    @Test
    public void glucoseTestFromActionToSavedReading() throws Exception {
        MainActivity activity = pluggedIn();
        runner("BETACHEK_APPLY_SAMPLE", -1);
        assertEquals(activity.getString(R.string.apply_sample), text(activity, R.id.tvInstruction));

        // 105 arrives as a double, and the expected line formats the float 105f with the same
        // resource.
        runner("WITHIN_RANGE", 105);
        assertEquals(String.format(activity.getString(R.string.glucose_reading_format), 105f),
                text(activity, R.id.tvReading));
        // The columns are read by their position in this projection.
        Cursor saved = activity.getContentResolver().query(AinaContentProvider.CONTENT_URI,
                new String[] {"value", "type", "date_recorded"}, null, null, null);
        assertTrue(saved.moveToFirst());
        assertEquals(105f, saved.getFloat(0), 0.001);
        // 4 is the type this glucose reading is stored under.
        assertEquals(4, saved.getInt(1));
        // The recorded date must be year-month-day, one space, then hours:minutes:seconds, all
        // zero-padded.
        assertTrue(saved.getString(2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Done leads to the disposal instructions, and Next there leaves no step in the container.
        current(activity).getView().findViewById(R.id.btnDone).performClick();
        assertEquals(activity.getString(R.string.showing_reading_items_dispose), text(activity, R.id.tvInstruction));
        current(activity).getView().findViewById(R.id.btnNext).performClick();
        assertNull(current(activity));

        // state 0 reports the meter unplugged once the run is over.
        activity.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newCodeWhilePluggedInThenLowAndHighReadings() throws Exception {
        MainActivity activity = pluggedIn();
        // Editing the code while plugged in reopens the code step. Entering it again goes straight
        // back to inserting a strip, with no new plug-in.
        current(activity).getView().findViewById(R.id.btnCodeEdit).performClick();
        enterCode(activity, "B12");
        assertEquals(activity.getString(R.string.insert_strip_fresh), text(activity, R.id.tvInstruction));

        runner("LOW", 20);
        String low = String.format(activity.getString(R.string.glucose_reading_format), 20f);
        // A LOW reading is the glucose format wrapped in low_reading, and HIGH below is wrapped in
        // high_reading.
        assertEquals(String.format(activity.getString(R.string.low_reading), low), text(activity, R.id.tvReading));
        runner("HIGH", 600);
        String high = String.format(activity.getString(R.string.glucose_reading_format), 600f);
        assertEquals(String.format(activity.getString(R.string.high_reading), high), text(activity, R.id.tvReading));
    }

    @Test
    public void configWithWrongMd5IsRefused() throws Exception {
        Path folder = configs();
        // The test writes a B99 config and an md5 file beside it. Starting with this folder must
        // refuse that config: the setup-failure dialog shows and no code is stored.
        Files.write(folder.resolve("json/BETACHEK_B99.json"), "{\"stripCode\":\"B99\"}".getBytes());
        Files.write(folder.resolve("json/BETACHEK_B99.md5"), "00000000000000000000000000000000".getBytes());
        MainActivity activity = app.start(folder, new Intent(RuntimeEnvironment.getApplication().getString(R.string.action_glucose)));
        enterCode(activity, "B99");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.error_config_setup_failure), dialogMessage());
        assertNull(prefs().getString("strip_code_betachek", null));
    }

    @Test
    public void unsupportedOsShowsItsError() throws Exception {
        Path folder = configs();
        // The served metadata replaces the stub's, and with it the start ends on the
        // unsupported-OS error dialog instead of the code step.
        Files.write(folder.resolve("xml/ANDROID_METADATA_SERVER.xml"), ("<metadata><MaxDaysUntilCheckin>30"
                + "</MaxDaysUntilCheckin><SupportedDeviceModelList>robolectric:44100, 512, 5"
                + "</SupportedDeviceModelList><SupportedOSAppVersionMap>21:28|26:28</SupportedOSAppVersionMap>"
                + "</metadata>").getBytes());
        MainActivity activity = app.start(folder, new Intent(RuntimeEnvironment.getApplication().getString(R.string.action_glucose)));
        assertEquals(activity.getString(R.string.error_unsupported_os_new), dialogMessage());
    }

    @Test
    public void tappingAPacketTimeoutWarningRaisesItsError() throws Exception {
        MainActivity activity = pluggedIn();
        runner("WARNING_PACKET_TIMEOUT", -1);
        // A packet timeout shows as a warning row on the step, and tapping that row raises the
        // matching error dialog.
        assertEquals(activity.getString(R.string.warning_packet_timeout), text(activity, R.id.tvInstructionWarning));
        current(activity).getView().findViewById(R.id.llInstructionWarning).performClick();
        assertEquals(activity.getString(R.string.error_warning_packet_timeout), dialogMessage());
    }
}
