package com.alveren.aina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alveren.aina.production.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.instruction.CodeInstructionFragment;
import device.protocol.TestType;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Starts the activity that MainActivity just asked for, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void launcherIntentStartsMainScreen() {
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.test_select_title),
                ((TextView) activity.findViewById(R.id.tvInstructionTitle)).getText().toString());
        assertEquals(activity.getString(R.string.glucose),
                ((Button) activity.findViewById(R.id.btnTestSelect)).getText().toString());
    }

    @Test
    public void testSelectChoiceSelectsTypeAndStartsItsTest() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnTestSelect).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<TestSelectActivity> select =
                Robolectric.buildActivity(TestSelectActivity.class, request.intent).setup();
        ListView list = select.get().findViewById(R.id.lvMenuList);
        int position = TestType.getEnabledTestTypes(activity).indexOf(TestType.ACON_HB);
        shadowOf(list).performItemClick(position);
        ShadowActivity selectShadow = shadowOf(select.get());
        assertTrue(select.get().isFinishing());
        shadowOf(activity).receiveResult(request.intent, selectShadow.getResultCode(),
                selectShadow.getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.total_hb),
                ((Button) activity.findViewById(R.id.btnTestSelect)).getText().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer)
                instanceof CodeInstructionFragment);
    }

    @Test
    public void sideScreensOpenForTheSelectedType() {
        MainActivity activity = launch();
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
