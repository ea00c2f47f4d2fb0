/*
 * Drives the A1C2 test through each TestMode, from the launcher to a saved reading. Each run
 * enters the lot code typed or scanned, plugs in the meter and plays the runner's statuses. It
 * then follows the mode's instruction screens by tapping Next and by advancing the main looper's
 * clock past the step timers. startA1c brings every mode to the same point, the helpers read the
 * fragment in the main container, and readsAndSaves ends each run. The mode is global state on
 * TestType.A1C2, so it is reset after every test.
 */
package com.alveren.aina;

import static com.alveren.aina.AppRule.runner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alveren.aina.production.R;
import com.alveren.aina.provider.AinaContentProvider;
import com.bumptech.glide.request.GenericRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import app.instruction.StackedInstructionFragment;
import device.protocol.TestType;

/**
 * A1C2 tests in each TestMode, from the launcher: the mode is picked when A1C2 starts; the lot
 * code, its config and the plugged-in meter come first; after the runner's A1C_REMOVE_STRIP come
 * the mode's own steps, then the runner's reading.
 */
@RunWith(RobolectricTestRunner.class)
public class A1CModesTest {
    @Rule
    public final AppRule app = new AppRule();

    /**
     * setTestMode changes the A1C2 enum constant, which outlives the test. Without this reset, a
     * later test would start in the previous test's mode.
     */
    @After
    public void standardMode() {
        TestType.A1C2.setTestMode(TestType.TestMode.STANDARD);
    }

    /** Launcher, A1C in the mode, then the lot code: typed on the scanner screen, or scanned. */
    private MainActivity startA1c(TestType.TestMode mode, boolean typed) throws Exception {
        MainActivity activity = app.launch();
        AppRule.choose(activity, TestType.A1C2);
        // The mode dialog's item is picked by the enum ordinal, so the dialog must list the modes
        // in TestMode's declared order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode.ordinal());
        if (typed) {
            // The typed path runs the real scanning activity: manual entry, the code typed into
            // etCode, then its action button. Its result code and intent are then handed back to
            // MainActivity as the system would.
            activity.findViewById(R.id.llCodeScan).performClick();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            QRCodeScanningActivity scan = Robolectric.buildActivity(QRCodeScanningActivity.class, request.intent).setup().get();
            scan.findViewById(R.id.btnManualEditAction).performClick();
            ((EditText) scan.findViewById(R.id.etCode)).setText("A45");
            scan.findViewById(R.id.btnAction).performClick();
            shadowOf(activity).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        } else {
            AppRule.scanCode(activity, "A45");
        }
        // The lot code is stored only after its config has come back from the config server, so
        // this polls instead of asserting at once.
        AppRule.waitUntil(() -> "A45".equals(AppRule.prefs().getString("strip_code_a1c2", null)));
        assertEquals(activity.getString(R.string.plug_in_device), instruction(activity));
        AppRule.plugIn(activity);
        assertEquals(activity.getString(R.string.a1c_insert_strip_fresh), instruction(activity));
        // -1 is passed where a status carries no value.
        runner("A1C_ANALYZING_STRIP", -1);
        runner("A1C_REMOVE_STRIP", -1);
        assertEquals(activity.getString(R.string.a1c_remove_strip), instruction(activity));
        // Next on the removal step leads into the mode's own steps.
        next(activity);
        return activity;
    }

    private static Fragment current(MainActivity activity) {
        // Each instruction step is the fragment in flFragmentContainer; null means no step is
        // shown.
        return activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) current(activity).getView().findViewById(id)).getText().toString();
    }

    private static String instruction(MainActivity activity) {
        return text(activity, R.id.tvInstruction);
    }

    private static void next(MainActivity activity) {
        current(activity).getView().findViewById(R.id.btnNext).performClick();
    }

    private static void wait(int seconds) {
        // Advances the main looper's clock and runs every runnable posted within that span, so
        // step timers fire here without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The runner reads the strip; the reading is shown and saved as an A1C reading. */
    private static void readsAndSaves(MainActivity activity, int doneText) {
        runner("A1C2_ANALYZING_SAMPLE", -1);
        assertEquals(activity.getString(R.string.analyzing_sample), instruction(activity));
        runner("WITHIN_RANGE", 6.0);
        // The expected text is built from the same format resource with the float 6f, so the
        // screen must render the reading exactly that way.
        assertEquals(String.format(activity.getString(R.string.a1c_reading_format), 6f), text(activity, R.id.tvReading));
        // The done button's label depends on the mode: next_button for STANDARD, done_test for the
        // other two.
        assertEquals(activity.getString(doneText), text(activity, R.id.btnDone));
        try (Cursor saved = activity.getContentResolver().query(AinaContentProvider.CONTENT_URI,
                new String[] {"value", "type"}, null, null, null)) {
            // Only the first row is read, so this relies on the provider holding just this run's
            // reading.
            assertTrue(saved.moveToFirst());
            assertEquals(6.0, saved.getDouble(0), 0);
            // The row must be typed with A1C2's id, not another test type's.
            assertEquals(TestType.A1C2.getId(), saved.getInt(1));
        }
    }

    @Test
    public void standardModeFromATypedCodeThroughButtonsAndTimers() throws Exception {
        MainActivity activity = startA1c(TestType.TestMode.STANDARD, true);
        assertEquals(activity.getString(R.string.a1c_draw_sample), instruction(activity));
        // Two taps of Next take the standard mode from drawing the sample to mixing it with the
        // reagent.
        next(activity);
        next(activity);
        assertEquals(activity.getString(R.string.a1c_mix_sample_reagent), instruction(activity));
        // 31 seconds runs past the mixing timer, which moves on to the wait step by itself.
        wait(31);
        assertEquals(activity.getString(R.string.a1c_wait_mix), instruction(activity));
        // Tapping the wait timer ends the wait at once and shows the next draw step.
        current(activity).getView().findViewById(R.id.tvWaitTimer).performClick();
        assertEquals(activity.getString(R.string.a1c_draw_mix), instruction(activity));
        // Four timed steps, 49 seconds in all, lead to the strip-wash wait, where the reading
        // comes in.
        wait(11 + 11 + 16 + 11);
        assertEquals(activity.getString(R.string.a1c_wait_strip_wash), instruction(activity));
        readsAndSaves(activity, R.string.next_button);
    }

    @Test
    public void xsModeEndsOnTheStackedStepWithItsTimeouts() throws Exception {
        MainActivity activity = startA1c(TestType.TestMode.A1C_XS, false);
        assertEquals(activity.getString(R.string.a1c_xs_draw_r2), instruction(activity));
        // Three taps from the R2 draw reach the XS mixing wait.
        next(activity);
        next(activity);
        next(activity);
        assertEquals(activity.getString(R.string.a1c_xs_wait_mix), instruction(activity));
        // After 91 seconds the stacked instruction fragment is shown. 56 more seconds bring its
        // warning and a dialog, and 30 more show the error message in the latest dialog.
        wait(91);
        assertTrue(current(activity) instanceof StackedInstructionFragment);
        wait(56);
        assertEquals(activity.getString(R.string.dialog_warning_a1c_xs_insert_strip_timeout),
                text(activity, R.id.tvInstructionWarning));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        wait(30);
        assertEquals(activity.getString(R.string.error_a1c_xs_insert_strip_timeout),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage)).getText().toString());
        readsAndSaves(activity, R.string.done_test);
    }

    @Test
    public void simplePipetteModeAndLeavingTheStackedStepCancelsItsTimeouts() throws Exception {
        MainActivity activity = startA1c(TestType.TestMode.A1C_SIMPLE_PIPETTE, false);
        assertEquals(activity.getString(R.string.a1c_xs_mix_sample_r1), instruction(activity));
        next(activity);
        assertEquals(activity.getString(R.string.a1c_simple_pipette_wait_mix), instruction(activity));
        wait(100);
        // After 100 seconds, the step's second instruction line shows applying R2 to the strip.
        assertEquals(activity.getString(R.string.a1c_simple_pipette_apply_r2_to_strip), text(activity, R.id.tvInstruction2));
        // and its picture, the one Glide was asked to load, shows R2 going on the strip
        Field model = GenericRequest.class.getDeclaredField("model");
        model.setAccessible(true);
        assertEquals(R.drawable.a1c_xs_apply_r2_to_strip,
                model.get(current(activity).getView().findViewById(R.id.ivInstruction2).getTag()));
        readsAndSaves(activity, R.string.done_test);
        // Ninety seconds after the reading a dialog is shown; tapping Done then leaves the
        // container with no step.
        wait(90);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        current(activity).getView().findViewById(R.id.btnDone).performClick();
        assertNull(current(activity));
    }
}
