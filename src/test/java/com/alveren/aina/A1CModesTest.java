package com.alveren.aina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;

import com.alveren.aina.production.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.instruction.CodeInstructionFragment;
import app.instruction.InstructionFragment3;
import device.protocol.TestType;

/**
 * A1C2 tests in each TestMode: the mode is picked when A1C2 starts, then the runner's first
 * preparation step leads through the mode's steps.
 */
@RunWith(RobolectricTestRunner.class)
public class A1CModesTest {

    @After
    public void standardMode() {
        TestType.A1C2.setTestMode(TestType.TestMode.STANDARD);
    }

    private static MainActivity startA1c(TestType.TestMode mode) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication().getString(R.string.action_a1c))).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode.ordinal());
        return activity;
    }

    private static Fragment current(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private static String instruction(MainActivity activity) {
        return ((TextView) current(activity).getView().findViewById(R.id.tvInstruction)).getText().toString();
    }

    private static void next(MainActivity activity) {
        current(activity).getView().findViewById(R.id.btnNext).performClick();
    }

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void pickedModeReachesTheTestAndHelp() {
        MainActivity activity = startA1c(TestType.TestMode.A1C_XS);
        assertEquals(TestType.TestMode.A1C_XS, TestType.A1C2.getTestMode());
        assertTrue(current(activity) instanceof CodeInstructionFragment);
        activity.findViewById(R.id.btnHelp).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestType.TestMode.A1C_XS, help.getSerializableExtra(TestType.TestMode.class.getSimpleName()));
    }

    @Test
    public void standardStepsFollowButtonsAndTimers() {
        MainActivity activity = startA1c(TestType.TestMode.STANDARD);
        activity.updateUI2(Pair.create("A1C_REMOVE_STRIP", -1.0));
        next(activity);
        assertEquals(activity.getString(R.string.a1c_draw_sample), instruction(activity));
        next(activity);
        next(activity);
        assertEquals(activity.getString(R.string.a1c_mix_sample_reagent), instruction(activity));
        wait(31);
        assertEquals(activity.getString(R.string.a1c_wait_mix), instruction(activity));
        current(activity).getView().findViewById(R.id.tvWaitTimer).performClick();
        assertEquals(activity.getString(R.string.a1c_draw_mix), instruction(activity));
        wait(11 + 11 + 16 + 11);
        assertEquals(activity.getString(R.string.a1c_wait_strip_wash), instruction(activity));

        activity.updateUI2(Pair.create("WITHIN_RANGE", 6.0));
        assertEquals(activity.getString(R.string.next_button),
                ((TextView) current(activity).getView().findViewById(R.id.btnDone)).getText().toString());
    }

    @Test
    public void xsStepsEndOnTheStackedStepWithItsTimeouts() {
        MainActivity activity = startA1c(TestType.TestMode.A1C_XS);
        activity.updateUI2(Pair.create("A1C_XS_DRAW_R2", -1.0));
        next(activity);
        next(activity);
        next(activity);
        assertEquals(activity.getString(R.string.a1c_xs_wait_mix), instruction(activity));
        wait(91);
        assertTrue(current(activity) instanceof InstructionFragment3);
        wait(56);
        assertEquals(activity.getString(R.string.dialog_warning_a1c_xs_insert_strip_timeout),
                ((TextView) current(activity).getView().findViewById(R.id.tvInstructionWarning)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        wait(30);
        assertEquals(activity.getString(R.string.error_a1c_xs_insert_strip_timeout),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage)).getText().toString());

        activity.updateUI2(Pair.create("WITHIN_RANGE", 6.0));
        assertEquals(activity.getString(R.string.done_test),
                ((TextView) current(activity).getView().findViewById(R.id.btnDone)).getText().toString());
    }

    @Test
    public void simplePipetteStepsAndLeavingTheStackedStepCancelsItsTimeouts() {
        MainActivity activity = startA1c(TestType.TestMode.A1C_SIMPLE_PIPETTE);
        activity.updateUI2(Pair.create("A1C_SIMPLE_PIPETTE_DRAW_APPLY_MIX_SAMPLE_R1", -1.0));
        next(activity);
        assertEquals(activity.getString(R.string.a1c_simple_pipette_wait_mix), instruction(activity));
        wait(100);
        assertEquals(activity.getString(R.string.a1c_simple_pipette_apply_r2_to_strip),
                ((TextView) current(activity).getView().findViewById(R.id.tvInstruction2)).getText().toString());
        activity.updateUI2(Pair.create("A1C2_INSERT_STRIP", -1.0));
        wait(90);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
