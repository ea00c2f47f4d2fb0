/*
 * Drives MainActivity through AppRule into the debug console and audio setup screens under
 * Robolectric, then plays the runner's side by calling AinaRunner's static updateUI, showDebugLog
 * and processDebugMessage directly. After each such call the test idles the main looper, so the UI
 * work the call posted runs before the assertion. Results are read back from the screen's views,
 * from the shared preferences that AppRule.prefs returns, or from the latest Robolectric dialog.
 * AinaRunner keeps static state, so every test begins by disposing of any runner. The small
 * helpers below keep all view lookups and casts in one place.
 */
package com.alveren.aina;

import static com.alveren.aina.AppRule.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alveren.aina.production.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import app.instruction.DebugConsoleFragment;
import device.protocol.TestType;

/**
 * The audio meter's debug console and audio setup, with the runner stand-in behind DeviceService.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugConsoleTest {
    /**
     * AppRule starts MainActivity for each test; prefs() comes from the same class through the
     * static import.
     */
    @Rule
    public final AppRule app = new AppRule();

    /** A start is a new process: no runner is left from an earlier test. */
    @Before
    public void noRunner() {
        // disposeRunner is static, so it clears state that every test in this JVM shares; without
        // it the console could reach a runner left by an earlier test.
        AinaRunner.disposeRunner();
    }

    /**
     * Starts the activity for the given action string id, then advances the main looper's clock by
     * one second so that work posted with a delay during start-up has run before the test looks
     * for its fragment.
     */
    private MainActivity start(int action) throws Exception {
        MainActivity activity = app.start(action);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Returns the fragment in the container, or null when no test step is shown;
     * audioSetupStoresTheWorkingParams relies on that null after setup ends.
     */
    private static Fragment current(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    /**
     * The status line is where the console writes its input prompts and also the runner's log
     * lines.
     */
    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
    }

    /**
     * Replaces the whole field text, as a user would before pressing a button; no key events are
     * sent.
     */
    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String field(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void consoleTalksToTheRunner() throws Exception {
        // The console opens with its audio parameters and ATIME already filled in, so the later
        // checks can assume these start values.
        MainActivity activity = start(R.string.action_debug);
        assertTrue(current(activity) instanceof DebugConsoleFragment);
        assertEquals("44100,512,5", field(activity, R.id.etAudioParam));
        assertEquals("40.8", field(activity, R.id.etATIME));

        // Pressing the second analyze button shows a status naming the measurement before any
        // runner reply arrives.
        activity.findViewById(R.id.btnAnalyzeValue2).performClick();
        assertEquals("Analyzing GLUCOSE BLANK", status(activity));
        // Plays the runner reporting analyzed values; the idle that follows lets the posted update
        // fill the fields.
        AinaRunner.updateUI("DEBUG_ANALYZED_VALUES", -1);
        ShadowLooper.idleMainLooper();
        // The expected values come from the runner's own answer to the debug query rather than
        // from literals: index 0 must land in the red LED field and index 1 in the blue one.
        String[] analyzed = AinaRunner.processDebugMessage("DEBUG_GET_ANALYZED_VALUES").split(",");
        assertEquals(analyzed[0], field(activity, R.id.etRedLEDValue2));
        assertEquals(analyzed[1], field(activity, R.id.etBlueLEDValue2));

        // A runner log line replaces the status text once the looper has idled.
        AinaRunner.showDebugLog("runner says hello");
        ShadowLooper.idleMainLooper();
        assertEquals("runner says hello", status(activity));

        // The scan button starts an activity for a result; returning a SCAN_RESULT of "Aina 1234"
        // puts only 1234 in the device id field, not the whole scanned string.
        activity.findViewById(R.id.btnScanDeviceID).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "Aina 1234"));
        assertEquals("1234", field(activity, R.id.etDeviceID));
    }

    @Test
    public void consoleChecksItsInput() throws Exception {
        MainActivity activity = start(R.string.action_debug);
        // The field is rewritten after the send, so this check only asks that it still starts with
        // 40.8.
        type(activity, R.id.etATIME, "41");
        activity.findViewById(R.id.btnSendConfigMsg).performClick();
        assertTrue(field(activity, R.id.etATIME).startsWith("40.8"));
        // A lone dot and an empty field are both rejected with the same prompt.
        for (String atime : new String[] {".", ""}) {
            type(activity, R.id.etATIME, atime);
            activity.findViewById(R.id.btnSendConfigMsg).performClick();
            assertEquals("Enter ATIME", status(activity));
        }

        // A device id alone is not enough for a calibration message.
        type(activity, R.id.etDeviceID, "7");
        activity.findViewById(R.id.btnSendCalibMsg).performClick();
        assertEquals("Enter all calibration values", status(activity));

        // Spaces after the commas make the triple invalid, while 48000,960,3 is accepted and
        // stored; only the buffer size is checked here.
        type(activity, R.id.etAudioParam, "44100, 512, 5");
        activity.findViewById(R.id.btnSetAudioParam).performClick();
        assertEquals("Invalid audio param values", status(activity));
        type(activity, R.id.etAudioParam, "48000,960,3");
        activity.findViewById(R.id.btnSetAudioParam).performClick();
        assertEquals(960, prefs().getInt("audioBufferSize", -1));

        // A run1.csv that already exists in the debug directory makes setting that name open a
        // dialog; the name is typed without its extension.
        new File(MainActivity.debugDir, "run1.csv").createNewFile();
        type(activity, R.id.etCSVFile, "run1");
        activity.findViewById(R.id.btnSetCSVFile).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void audioSetupStoresTheWorkingParams() throws Exception {
        // Audio setup first asks for the device to be plugged in.
        MainActivity activity = start(R.string.action_audio_setup);
        assertEquals(activity.getString(R.string.plug_in_device), field(activity, R.id.tvInstruction));
        // A headset-plug broadcast with state 1 and a microphone moves the instruction on to
        // inserting a fresh strip, with the code selector hidden.
        activity.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG")
                .putExtra("state", 1).putExtra("microphone", 1));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.audio_setup_insert_strip_fresh), field(activity, R.id.tvInstruction));
        assertEquals(View.GONE, activity.findViewById(R.id.rlCodeSelect).getVisibility());
        // The 5 sent with AUDIO_SETUP_DONE is the value the test then finds under
        // audioHysteresisValue, next to a sample rate of 48000 and the done flag.
        AinaRunner.updateUI("ANALYZING_AUDIO", -1);
        AinaRunner.updateUI("AUDIO_SETUP_DONE", 5);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.audio_setup_done), field(activity, R.id.tvInstruction));
        assertEquals(48000, prefs().getInt("audioSampleRate", -1));
        assertEquals(5, prefs().getInt("audioHysteresisValue", -1));
        assertTrue(prefs().getBoolean("audioSetupDone", false));
        // Next after a finished setup leaves no fragment in the container.
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals(null, current(activity));
    }

    @Test
    public void audioSetupWithEverySettingTriedIsUnsupported() throws Exception {
        MainActivity activity = start(R.string.action_glucose);
        // Starting glucose leaves audioSetupDone set, so audio setup is run a second time from the
        // test picker.
        assertTrue(prefs().getBoolean("audioSetupDone", false));
        // Stores 48000 and 2048 as the current sample rate and buffer size; with these stored, the
        // rerun reports the unsupported-model error.
        prefs().edit().putInt("audioSampleRate", 48000).putInt("audioBufferSize", 2048).commit();
        activity.findViewById(R.id.btnTestSelect).performClick();
        // Answers the picker with the position of AUDIO_SETUP in the enabled list under
        // key_position, the form in which the picker's result is read.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("key_position",
                        TestType.getEnabledTestTypes(activity).indexOf(TestType.AUDIO_SETUP)));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.error_unsupported_device_model),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage)).getText().toString());
    }
}
