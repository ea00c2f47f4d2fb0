/*
 * Checks MainActivity's start-up and navigation with Robolectric. The cases are the launcher path
 * after a server check-in, a check-in that is too old, a server metadata file that rejects the app
 * version, choosing tests and modes, back navigation and the side screens. AppRule does the
 * launching, test choice, strip-code entry, plug-in, runner messages and following of started
 * activities. The tests then assert on the title and picker-button views, on the fragment in
 * flFragmentContainer and on the latest dialog. Error paths show as the dialog's tvDialogMessage
 * together with an empty container, which means no test step began.
 */
package com.alveren.aina;

import static com.alveren.aina.AppRule.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.alveren.aina.production.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import app.instruction.CodeInstructionFragment;
import device.protocol.TestType;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppRule app = new AppRule();

    /**
     * The picker button shows the name of the type currently selected.
     */
    private static String buttonText(MainActivity activity) {
        return ((Button) activity.findViewById(R.id.btnTestSelect)).getText().toString();
    }

    @Test
    public void launcherIntentStartsMainScreenAfterTheCheckIn() throws Exception {
        // After a launch the main screen shows the picker title with glucose selected.
        MainActivity activity = app.launch();
        assertEquals(activity.getString(R.string.test_select_title),
                ((TextView) activity.findViewById(R.id.tvInstructionTitle)).getText().toString());
        assertEquals(activity.getString(R.string.glucose), buttonText(activity));
        // getLatestDialog returns null only if no dialog was shown during this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Reads the latest dialog's message; it throws a NullPointerException if no dialog has been
     * shown.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage)).getText().toString();
    }

    @Test
    public void expiredCheckInRunsNoTest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stores the bundled server metadata with a last update 31 days ago: 31 * 24 * 60 * 60 *
        // 1000 is 2,678,400,000 ms, which is above Integer.MAX_VALUE, so the 31L literal keeps the
        // product in long arithmetic.
        AppRule.prefs().edit().putString("appMetadata",
                        new String(Files.readAllBytes(AppRule.CONFIGS.resolve("xml/ANDROID_METADATA_SERVER.xml"))))
                .putLong("appMetadataLastUpdated", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).commit();
        // Builds the activity from the package's real launch intent, so the start reads the stale
        // metadata stored above.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        // The expiry dialog appears asynchronously, so the test polls until a dialog exists.
        AppRule.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(context.getString(R.string.error_expired_server_checkin), dialogMessage());
        // Cancelling the dialog does not clear the state: choosing a test afterwards shows the
        // same error again and starts no fragment.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogCancel).performClick();

        AppRule.choose(activity, TestType.BETACHEK);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context.getString(R.string.error_expired_server_checkin), dialogMessage());
        assertNull(activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer));
    }

    @Test
    public void actionTestWaitsForTheCheckAndNeverStartsWhenTheVersionIsUnsupported() throws Exception {
        // createDirectories returns the new xml folder, so getParent gives the configs root that
        // AppRule.start takes; the metadata written there carries a single version map entry,
        // which the app does not match.
        Path configs = Files.createDirectories(Files.createTempDirectory("configs").resolve("xml")).getParent();
        Files.write(configs.resolve("xml/ANDROID_METADATA_SERVER.xml"), ("<metadata><MaxDaysUntilCheckin>30</MaxDaysUntilCheckin>"
                + "<SupportedDeviceModelList>Pixel 7:48000, 960, 5</SupportedDeviceModelList>"
                + "<SupportedOSAppVersionMap>35:27</SupportedOSAppVersionMap></metadata>").getBytes());
        // Starts with the glucose action; the version check ends in the error dialog, and the
        // container stays empty.
        MainActivity activity = app.start(configs, new Intent(RuntimeEnvironment.getApplication().getString(R.string.action_glucose)));
        assertEquals(activity.getString(R.string.error_unsupported_app_version), dialogMessage());
        assertNull(activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer));
    }

    @Test
    public void testSelectChoiceStartsItsTestAndACancelledModeChoiceChangesNothing() throws Exception {
        MainActivity activity = app.launch();
        // Choosing ACON_HB relabels the picker button and opens the code-entry step.
        AppRule.choose(activity, TestType.ACON_HB);
        assertEquals(activity.getString(R.string.total_hb), buttonText(activity));
        Fragment code = activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer);
        assertTrue(code instanceof CodeInstructionFragment);

        // A1C2 first asks for a mode in an alert dialog; cancelling it and idling leaves both the
        // button label and the ACON_HB code screen as they were.
        AppRule.choose(activity, TestType.A1C2);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.total_hb), buttonText(activity));
        assertTrue(code.isVisible());
        // The kept code screen still works: code H78 moves on to the ACON_HB plug-in step, whose
        // image view carries its drawable id as the tag.
        AppRule.enterCode(activity, "H78");
        Fragment step = activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer);
        assertEquals(R.drawable.acon_hb_plug_in_device, step.getView().findViewById(R.id.ivInstruction).getTag());
    }

    @Test
    public void backFromATestsFirstScreenEndsTheTest() throws Exception {
        MainActivity activity = app.launch();
        AppRule.choose(activity, TestType.BETACHEK);
        AppRule.enterCode(activity, "B12");
        // Waits until B12 is stored under strip_code_betachek, so the step change has happened
        // before going back.
        AppRule.waitUntil(() -> "B12".equals(AppRule.prefs().getString("strip_code_betachek", null)));
        // The first back returns to the code screen and the second leaves the test for the main
        // screen.
        AppRule.back(activity);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer) instanceof CodeInstructionFragment);
        AppRule.back(activity);
        assertNull(activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer));
        assertEquals(activity.getString(R.string.test_select_title),
                ((TextView) activity.findViewById(R.id.tvInstructionTitle)).getText().toString());

        // With no test running, plugging in and an apply-sample message start nothing and do not
        // finish the activity.
        AppRule.plugIn(activity);
        AppRule.runner("BETACHEK_APPLY_SAMPLE", -1);
        assertNull(activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sideScreensOpenForTheSelectedType() throws Exception {
        // Each side screen is opened by its button and followed to the started activity; glucose
        // is selected by default, and its help page is BETACHEK.html.
        MainActivity activity = app.launch();
        activity.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = follow(activity, SettingsActivity.class);
        assertEquals(String.format(activity.getString(R.string.settings_title), activity.getString(R.string.glucose)),
                ((TextView) settings.findViewById(R.id.tvTitle)).getText().toString());

        activity.findViewById(R.id.btnHelp).performClick();
        HelpActivity help = follow(activity, HelpActivity.class);
        assertEquals("file:///android_asset/help/BETACHEK.html",
                shadowOf((android.webkit.WebView) help.findViewById(R.id.wvHelp)).getLastLoadedUrl());

        activity.findViewById(R.id.btnPreviousReadings).performClick();
        PreviousReadingsActivity readings = follow(activity, PreviousReadingsActivity.class);
        assertEquals(String.format(activity.getString(R.string.previous_readings_header), activity.getString(R.string.glucose)),
                ((TextView) readings.findViewById(R.id.tvReadingHeader)).getText().toString());
    }
}
