/*
 * Tests the code scanner screen, QRCodeScanningActivity, opened as a user does from Scan on the
 * A1C2 code step. It covers an empty typed code, the activity lifecycle, and leaving by Cancel or
 * Back. scanner launches MainActivity once per test, reuses it for later opens, and keeps the
 * start request so the scanner's result can be handed back. watchesBattery inspects Robolectric's
 * registered receivers to tell whether the scanner is listening for battery changes.
 */
package com.alveren.aina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alveren.aina.production.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import app.instruction.CodeInstructionFragment;
import device.protocol.TestType;

@RunWith(RobolectricTestRunner.class)
public class CodeScreenTest {
    @Rule
    public final AppRule app = new AppRule();
    /**
     * Set on the first scanner call and kept, so one test can open the scanner several times from
     * the same activity.
     */
    private MainActivity main;
    /**
     * The latest start request, needed to deliver the scanner's result back to main.
     */
    private ShadowActivity.IntentForResult request;

    /** The code screen as a user opens it: Scan on the A1C code step, through zxing's IntentIntegrator. */
    private ActivityController<QRCodeScanningActivity> scanner() throws Exception {
        if (main == null) {
            main = app.launch();
            AppRule.choose(main, TestType.A1C2);
            // Choosing A1C2 brings up the mode dialog, and STANDARD is picked by its position.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(TestType.TestMode.STANDARD.ordinal());
        }
        main.findViewById(R.id.llCodeScan).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRCodeScanningActivity.class.getName(), request.intent.getComponent().getClassName());
        // setup takes the scanner through resume, where its camera handling starts.
        return Robolectric.buildActivity(QRCodeScanningActivity.class, request.intent).setup();
    }

    @Test
    public void emptyTypedCodeLeavesTheCodeStep() throws Exception {
        // commit, not apply, writes the earlier code synchronously, so it is in place before the
        // code step reads it.
        AppRule.prefs().edit().putString("strip_code_a1c2", "A45").commit();
        QRCodeScanningActivity scan = scanner().get();
        scan.findViewById(R.id.btnManualEditAction).performClick();
        // Manual edit swaps the button rows: the action row shows and the manual row hides.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.llAction).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.llManualAction).getVisibility());
        scan.findViewById(R.id.btnAction).performClick();

        assertTrue(scan.isFinishing());
        // An empty code finishes with result code 11 and an empty code_entered extra, not with a
        // cancel.
        assertEquals(11, shadowOf(scan).getResultCode());
        assertEquals("", shadowOf(scan).getResultIntent().getStringExtra("code_entered"));
        // That result goes back to main, which keeps the stored A45 in the code field.
        shadowOf(main).receiveResult(request.intent, 11, shadowOf(scan).getResultIntent());
        ShadowLooper.idleMainLooper();
        CodeInstructionFragment step = (CodeInstructionFragment)
                main.getFragmentManager().findFragmentById(R.id.flFragmentContainer);
        assertEquals("A45", ((EditText) step.getView().findViewById(R.id.etCode)).getText().toString());
    }

    @Test
    public void scannerFollowsTheActivityLifecycle() throws Exception {
        ActivityController<QRCodeScanningActivity> controller = scanner();
        // resumed: CaptureManager opens the camera, asking for its permission first
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // While resumed, the scanner has a battery receiver registered on its own base context.
        assertTrue(watchesBattery(controller.get()));
        // paused: the scanner's inactivity timer lets go; resumed: it watches again
        controller.pause();
        assertFalse(watchesBattery(controller.get()));
        controller.resume();
        assertTrue(watchesBattery(controller.get()));
        // After destroy, no such receiver is left registered.
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
        assertFalse(watchesBattery(controller.get()));
    }

    private static boolean watchesBattery(Activity scanner) {
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Matching on the base context picks out the scanner's own receivers, not the
            // application's or another activity's.
            if (receiver.context == scanner.getBaseContext() && receiver.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cancelAndBackReturnCanceled() throws Exception {
        // Each button is tried on a new scanner opened from the same main activity, and each must
        // finish with RESULT_CANCELED.
        for (int button : new int[] {R.id.btnCancel, R.id.btnBack}) {
            QRCodeScanningActivity scan = scanner().get();
            scan.findViewById(R.id.btnManualEditAction).performClick();
            scan.findViewById(button).performClick();
            assertTrue(scan.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        }
    }
}
