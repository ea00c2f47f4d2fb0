/*
 * Covers the screens around a test under Robolectric: the test picker list, settings (unit toggle,
 * clearing readings, refetching configs, unpair button), help pages and previous readings. Screens
 * are reached either from a launched MainActivity through AppRule.follow, or built directly by
 * open with TestType and TestMode extras keyed by their simple class names. Readings are written
 * with TestResultRecord.save and counted through AinaContentProvider. Settings persist to the
 * "Aina" shared preferences, and the config refresh fetches from a local ConfigServer. A TestType
 * can hold a mode that outlives a test, so A1C2's mode is reset after each one.
 */
package com.alveren.aina;

import static com.alveren.aina.AppRule.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alveren.aina.bluetooth.BLEService;
import com.alveren.aina.production.R;
import com.alveren.aina.provider.AinaContentProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.instruction.ReadingFragment;
import configserver.ConfigServer;
import device.protocol.TestResultRecord;
import device.protocol.TestType;
import device.protocol.TestType.TestMode;

@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {
    @Rule
    public final AppRule started = new AppRule();
    /**
     * The Robolectric application supplies the preferences, files directory and content resolver
     * used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, passed or failed, so a mode picked through the app's mode dialog
     * cannot change what later help or settings checks see.
     */
    @After
    public void resetSharedMode() {
        TestType.A1C2.setTestMode(TestMode.STANDARD); // enum state outlives the test
    }

    /**
     * Builds and fully sets up one screen with the type and mode extras; mode is null for types
     * that take none.
     */
    private static <T extends android.app.Activity> T open(Class<T> screen, TestType type, TestMode mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(TestType.class.getSimpleName(), type)
                .putExtra(TestMode.class.getSimpleName(), mode);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts provider rows of one type; try-with-resources closes the cursor.
     */
    private int readings(TestType type) {
        try (Cursor c = app.getContentResolver().query(AinaContentProvider.CONTENT_URI, null,
                "type = ?", new String[] {String.valueOf(type.getId())}, null)) {
            return c.getCount();
        }
    }

    /**
     * GregorianCalendar months start at 0, so month 2 is March, and every date falls on 5 March
     * 2024 in the default zone; this is what the readings list shows as 2024-03-05.
     */
    private static Date at(int hour, int minute) {
        return new GregorianCalendar(2024, 2, 5, hour, minute, 0).getTime();
    }

    // 1. Choose a test
    @Test
    public void testSelectRowsShowIconAndNameInEnabledOrder() throws Exception {
        MainActivity main = started.launch();
        main.findViewById(R.id.btnTestSelect).performClick();
        // The picker is started for a result; the test builds it from that intent.
        TestSelectActivity select = Robolectric.buildActivity(TestSelectActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ListView list = select.findViewById(R.id.lvMenuList);
        List<TestType> enabled = TestType.getEnabledTestTypes(main);
        ListAdapter adapter = list.getAdapter();
        // The list has one row per enabled type, in the same order, each with that type's name
        // string and icon resource.
        assertEquals(enabled.size(), adapter.getCount());
        for (int i = 0; i < enabled.size(); i++) {
            View row = adapter.getView(i, null, list);
            assertEquals(main.getString(enabled.get(i).getDisplayStringRes()),
                    ((TextView) row.findViewById(R.id.tvMenuText)).getText().toString());
            assertEquals(enabled.get(i).getIconDrawableRes(), shadowOf(
                    ((ImageView) row.findViewById(R.id.ivMenuIcon)).getDrawable()).getCreatedFromResId());
        }
    }

    // 2. Settings
    @Test
    public void unitChosenInSettingsShowsTheReadingAndPreviousReadingsInIt() throws Exception {
        MainActivity main = started.launch();
        main.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = follow(main, SettingsActivity.class);
        ToggleButton units = settings.findViewById(R.id.tbUnits);
        assertTrue(units.isChecked()); // nothing stored: default unit
        // One click switches to the alternate unit; leaving by the back button stores
        // alt_unit_betachek as true.
        units.performClick();
        settings.findViewById(R.id.btnBack).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(app.getSharedPreferences("Aina", Context.MODE_PRIVATE).getBoolean("alt_unit_betachek", false));

        AppRule.choose(main, TestType.BETACHEK);
        AppRule.enterCode(main, "B12");
        AppRule.plugIn(main);
        // The runner reading of 100 is then shown as 5.6 mmol/L, and the previous-readings list
        // shows the stored reading in the same unit.
        AppRule.runner("WITHIN_RANGE", 100);
        ReadingFragment reading = (ReadingFragment) main.getFragmentManager().findFragmentByTag(ReadingFragment.TAG);
        assertEquals("5.6 mmol/L",
                ((TextView) reading.getView().findViewById(R.id.tvReading)).getText().toString());

        main.findViewById(R.id.btnPreviousReadings).performClick();
        ListView list = follow(main, PreviousReadingsActivity.class).findViewById(R.id.lvReadingsList);
        assertEquals("5.6 mmol/L", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tvReadingValue)).getText().toString());
    }

    @Test
    public void unitsToggleStartsFromTheStoredChoice() {
        SharedPreferences prefs = app.getSharedPreferences("Aina", Context.MODE_PRIVATE);
        // A stored true for ACON_HB starts the toggle unchecked, the reverse of the default; one
        // click and back then store false.
        prefs.edit().putBoolean("alt_unit_acon_hb", true).commit();
        SettingsActivity settings = open(SettingsActivity.class, TestType.ACON_HB, TestMode.STANDARD);
        ToggleButton units = settings.findViewById(R.id.tbUnits);
        assertFalse(units.isChecked());
        units.performClick();
        settings.findViewById(R.id.btnBack).performClick();
        assertFalse(prefs.getBoolean("alt_unit_acon_hb", true));
    }

    @Test
    public void clearDataDeletesOnlyThisTypeAfterConfirmAndCancelKeepsIt() {
        // Two readings of different types, so the clear can be seen to touch only the screen's
        // type.
        new TestResultRecord(at(9, 0), 110f, TestType.BETACHEK).save(app);
        new TestResultRecord(at(9, 5), 6.1f, TestType.A1C2).save(app);
        SettingsActivity settings = open(SettingsActivity.class, TestType.BETACHEK, null);

        settings.findViewById(R.id.btnClearData).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.clear_data_dialog_message),
                ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString());
        // Cancel closes the dialog and keeps the glucose row; the confirm that follows deletes it,
        // while the A1C2 row stays.
        dialog.findViewById(R.id.btnDialogCancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, readings(TestType.BETACHEK));

        settings.findViewById(R.id.btnClearData).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnDialogAction).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, readings(TestType.BETACHEK));
        assertEquals(1, readings(TestType.A1C2));
    }

    @Test
    public void clearConfigRefetchesStoredConfigsAndShowsTheRefreshDate() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The screen is built with UTC as the default zone so that the build date renders as 22
        // Feb 2023 on any machine; the zone is restored straight after.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SettingsActivity settings;
        try {
            settings = open(SettingsActivity.class, TestType.BETACHEK, null);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("Version 2.8 (build 28), 22 Feb 2023", text(settings, R.id.tvAppVersion));
        assertEquals("Configuration updated: never", text(settings, R.id.tvConfigRefreshDate));

        // A stale BETACHEK_B12.json is planted in the files directory; clearing the config must
        // replace it with the file served from stubs/config-server/json.
        File config = new File(app.getFilesDir(), "BETACHEK_B12.json");
        Files.write(config.toPath(), "{\"stale\":true}".getBytes());
        Path served = Paths.get("stubs/config-server").toAbsolutePath();
        com.sun.net.httpserver.HttpServer server = null;
        try {
            // Port 8765; if it is already bound, server stays null and the test goes on against
            // whatever holds the port.
            server = ConfigServer.start(8765, served);
        } catch (BindException alreadyServed) {
            // another build's config server holds the port and serves the same folder
        }
        try {
            // Confirming the clear shows today's date at once, in dd MMM yyyy with US month names,
            // before the download has ended.
            settings.findViewById(R.id.btnClearConfig).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogAction).performClick();
            assertEquals("Configuration updated: "
                            + new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date()),
                    text(settings, R.id.tvConfigRefreshDate));
            // The download runs off the main thread, so the test polls up to 200 times at 50 ms,
            // about 10 seconds, idling the looper each time until BETACHEK_B12.info exists, then
            // compares the file with the trimmed served JSON.
            File info = new File(app.getFilesDir(), "BETACHEK_B12.info");
            for (int i = 0; i < 200 && !info.exists(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(new String(Files.readAllBytes(served.resolve("json/BETACHEK_B12.json"))).trim(),
                    new String(Files.readAllBytes(config.toPath())));
        } finally {
            // The server is stopped only when this test started it.
            if (server != null) {
                server.stop(0);
            }
        }
    }

    @Test
    public void unpairShowsOnlyForA1cAutomated() {
        // Robolectric hands bindService a null binder unless given one: give it BLEService's own
        Intent bind = new Intent(app, BLEService.class);
        // The service is created so that its own onBind binder can be registered for that intent.
        BLEService ble = Robolectric.buildService(BLEService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BLEService.class), ble.onBind(bind));
        // Unpair is visible only for A1C2 in automated mode; XS mode or another type hides it.
        assertEquals(View.VISIBLE, open(SettingsActivity.class, TestType.A1C2, TestMode.A1C_AUTOMATED)
                .findViewById(R.id.btnUnpair).getVisibility());
        assertEquals(View.GONE, open(SettingsActivity.class, TestType.A1C2, TestMode.A1C_XS)
                .findViewById(R.id.btnUnpair).getVisibility());
        assertEquals(View.GONE, open(SettingsActivity.class, TestType.BETACHEK, TestMode.A1C_AUTOMATED)
                .findViewById(R.id.btnUnpair).getVisibility());
    }

    // 3. Help
    private String helpUrl(HelpActivity help) throws Exception {
        String url = shadowOf((WebView) help.findViewById(R.id.wvHelp)).getLastLoadedUrl();
        help.getAssets().open(url.substring("file:///android_asset/".length())).close(); // ships
        return url;
    }

    @Test
    public void helpForTheA1cModeChosenInTheApp() throws Exception {
        MainActivity main = started.launch();
        AppRule.choose(main, TestType.A1C2);
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the mode list item at the position equal to A1C_XS's ordinal.
        shadowOf(modes.getListView()).performItemClick(TestMode.A1C_XS.ordinal());
        ShadowLooper.idleMainLooper();

        main.findViewById(R.id.btnHelp).performClick();
        assertEquals("file:///android_asset/help/A1C2_XS.html",
                helpUrl(follow(main, HelpActivity.class)));
    }

    @Test
    public void helpDocumentPerTypeAndModeShips() throws Exception {
        // Each A1C2 mode has its own page, every other type has one page, and the three lipid
        // types share lipids.html.
        String base = "file:///android_asset/help/";
        assertEquals(base + "A1C2_automated.html",
                helpUrl(open(HelpActivity.class, TestType.A1C2, TestMode.A1C_AUTOMATED)));
        assertEquals(base + "A1C2.html", helpUrl(open(HelpActivity.class, TestType.A1C2, TestMode.STANDARD)));
        assertEquals(base + "BETACHEK.html", helpUrl(open(HelpActivity.class, TestType.BETACHEK, null)));
        assertEquals(base + "ACON_HB.html", helpUrl(open(HelpActivity.class, TestType.ACON_HB, null)));
        for (TestType lipid : new TestType[] {TestType.PTS_CHOL, TestType.PTS_HDL, TestType.PTS_TRIG}) {
            assertEquals(base + "lipids.html", helpUrl(open(HelpActivity.class, lipid, null)));
        }
    }

    // 4. Previous readings
    @Test
    public void previousReadingsListsThisTypeOldestFirst() throws Exception {
        // Two glucose readings are saved later-first, plus one A1C2 reading; the list holds only
        // the glucose rows, ordered by date so 00:30 comes before 23:00, with values shown to one
        // decimal.
        new TestResultRecord(at(23, 0), 120f, TestType.BETACHEK).save(app);
        new TestResultRecord(at(0, 30), 95f, TestType.BETACHEK).save(app);
        new TestResultRecord(at(12, 0), 6.1f, TestType.A1C2).save(app);
        MainActivity main = started.launch();
        main.findViewById(R.id.btnPreviousReadings).performClick();
        PreviousReadingsActivity screen = follow(main, PreviousReadingsActivity.class);

        ListView list = screen.findViewById(R.id.lvReadingsList);
        assertEquals(2, list.getAdapter().getCount());
        String[][] expected = {{"2024-03-05 00:30:00", "95.0 mg/dL"}, {"2024-03-05 23:00:00", "120.0 mg/dL"}};
        for (int i = 0; i < expected.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.tvReadingDate)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.tvReadingValue)).getText().toString());
        }
        // The no-readings message stays hidden while rows exist.
        assertEquals(View.GONE, screen.findViewById(R.id.tvNoReadingsMessage).getVisibility());
    }

    @Test
    public void previousReadingsWithNoneShowsTheMessage() {
        // Only an A1C2 reading exists, so the glucose screen sets no adapter at all and shows the
        // message.
        new TestResultRecord(at(12, 0), 6.1f, TestType.A1C2).save(app);
        PreviousReadingsActivity screen = open(PreviousReadingsActivity.class, TestType.BETACHEK, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNoReadingsMessage).getVisibility());
        assertEquals(null, ((ListView) screen.findViewById(R.id.lvReadingsList)).getAdapter());
    }
}
