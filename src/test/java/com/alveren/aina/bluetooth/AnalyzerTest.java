/*
 * Drives BLEService and MainActivity end to end against a simulated analyzer: helpers fake the
 * advertisement, bond broadcasts, GATT connection and notifications, and the tests check the bytes
 * the app writes back and what the screens show. Each test calls serviceFor before the activity
 * binds, so the bind reaches a service instance the test holds. The analyzer is then reached
 * through every registered scan callback and through the GATT callback of the latest connection.
 * Work the app posts runs only when idle advances the main looper, so every faked event is
 * followed by an idle call.
 */
package com.alveren.aina.bluetooth;

import static com.alveren.aina.AppRule.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alveren.aina.AppRule;
import com.alveren.aina.MainActivity;
import com.alveren.aina.SettingsActivity;
import com.alveren.aina.production.R;
import com.alveren.aina.provider.AinaContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import app.instruction.DebugFragment;
import app.instruction.InstructionFragment;
import device.protocol.TestType;

/**
 * The automated A1C analyzer over Bluetooth LE, reached from MainActivity as a user reaches it.
 * The test plays the analyzer and the phone's Bluetooth stack through Robolectric's shadows: the
 * advertisement, bonding broadcasts, the GATT link and notifications sent to the callback that
 * BLEService passed to connectGatt.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyzerTest {
    private static final UUID SERVICE = UUID.fromString("c60f92a3-5e4d-4e57-9600-7acaafffd6f8");
    /**
     * The analyzer speaks through this characteristic; notifyApp sets its value and hands it to
     * the app's GATT callback.
     */
    private static final UUID NOTIFY = UUID.fromString("c60f92a4-5e4d-4e57-9600-7acaafffd6f8");
    /**
     * Written by the app; written() returns its latest bytes, which the tests compare with the
     * expected commands.
     */
    private static final UUID WRITE = UUID.fromString("c60f92a5-5e4d-4e57-9600-7acaafffd6f8");
    /**
     * The standard Client Characteristic Configuration descriptor, added to the notifier so the
     * app can switch its notifications on after discovery.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Rule
    public final AppRule started = new AppRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothDevice analyzer;
    private BluetoothGattCharacteristic notifier;
    /**
     * Set by serviceFor; record() and the tests' startScan calls go through it.
     */
    private BLEService.BLEBinder binder;
    /**
     * Kept so tests can unbind, rebind and destroy the same service instance the activity is bound
     * to.
     */
    private ServiceController<BLEService> service;

    @Before
    public void setUp() throws Exception {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        analyzer = adapter.getRemoteDevice("C0:FF:EE:00:00:2A");
        shadowOf(analyzer).setName("Aina 2 #300");
        // Lets createBond succeed on the shadow device, so the bonding path in linkAndBond can
        // run.
        shadowOf(analyzer).setCreatedBond(true);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifier = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifier.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        // The interceptor runs on every connectGatt, so each new connection offers the analyzer's
        // service to discovery; one test swaps in a battery-only service before connecting.
        shadowOf(analyzer).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        // Scanning needs location on; the first test switches it off to get the location error.
        location(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @After
    public void resetMode() {
        // TestType's mode is held on an enum constant and outlives a test, so later tests would
        // otherwise start in whatever mode the previous test chose.
        TestType.A1C2.setTestMode(TestType.TestMode.STANDARD);
    }

    // ---- the phone and the analyzer

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every message due by then,
        // including delayed timeouts; idle(0) only drains what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void location(int mode) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    /** Creates BLEService and registers its binder, bound with the extras the app passes. */
    private void serviceFor(Boolean debug) {
        Intent intent = new Intent(app, BLEService.class);
        // A null debug leaves the extra out altogether rather than putting false.
        if (debug != null) {
            intent.putExtra("a1c_automated_debug_enabled", debug);
        }
        service = Robolectric.buildService(BLEService.class, intent).create();
        binder = (BLEService.BLEBinder) service.get().onBind(intent);
        // Makes the app's bindService for this intent connect to this binder, so the activity and
        // the test share one service instance; calling serviceFor again replaces it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, BLEService.class), binder);
    }

    /** The phone was bonded to the analyzer in an earlier session. */
    private void bondedBefore() {
        // The saved preference, the adapter's bonded set and the device's bond state are set
        // together so every check the app makes agrees that the analyzer is bonded.
        prefs().edit().putString("a1c_automated_bonded_device_address", analyzer.getAddress()).commit();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(analyzer)));
        shadowOf(analyzer).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** A1C2 by its action, then Automated from the test mode list. */
    private MainActivity startAutomated() throws Exception {
        MainActivity activity = started.start(R.string.action_a1c);
        // The item index is the enum ordinal, so the dialog's list must follow TestMode's
        // declaration order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(TestType.TestMode.A1C_AUTOMATED.ordinal());
        idle(0);
        return activity;
    }

    /** Select a test, A1C, Automated. */
    private static void automated(MainActivity activity) {
        AppRule.choose(activity, TestType.A1C2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(TestType.TestMode.A1C_AUTOMATED.ordinal());
        idle(0);
    }

    /** Maintenance from the test select list, while the analyzer is being looked for. */
    private MainActivity selectMaintenance() throws Exception {
        MainActivity activity = started.start(R.string.action_glucose);
        AppRule.choose(activity, TestType.A1C_AUTOMATED_DEBUG);
        assertEquals(app.getString(R.string.a1c_automated_connecting_aina2), text(activity, R.id.tvInstruction));
        return activity;
    }

    /** Maintenance with the analyzer bonded before (uncalibrated): it opens once the analyzer is connected. */
    private MainActivity startMaintenance() throws Exception {
        bondedBefore();
        serviceFor(true);
        MainActivity activity = selectMaintenance();
        advertise(advert(2, 255, 0, 1));
        linkBonded();
        assertTrue(current(activity) instanceof DebugFragment);
        assertNull(ShadowDialog.getLatestDialog());
        return activity;
    }

    /** Manufacturer data in DeviceConnection's layout; device number 300, firmware 1.4.2. */
    private ScanResult advert(int protocol, int status, int calibration, int bonded) {
        // One advertising structure: length 12 covers the type byte and 11 data bytes, 0xFF is the
        // manufacturer-specific type, 0x34 0x12 is company id 0x1234 little-endian, and 0x01 0x2C
        // gives 0x012C = 300.
        byte[] record = bytes(12, 0xFF, 0x34, 0x12, protocol, status, calibration, bonded, 0x01, 0x2C, 1, 4, 2);
        return new ScanResult(analyzer, ScanRecord.parseFromBytes(record), -50, 0L);
    }

    private void advertise(ScanResult result) {
        // Reaches only callbacks registered by a running scan; with no scan started the
        // advertisement is silently lost.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
        idle(0);
    }

    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(analyzer).getBluetoothGatts();
        // Each connectGatt adds a connection, so the latest one is the link in use; this throws if
        // the app has never connected.
        return gatts.get(gatts.size() - 1);
    }

    private BluetoothGattCallback callback() {
        return shadowOf(gatt()).getGattCallback();
    }

    private void bondState(int state) {
        shadowOf(analyzer).setBondState(state);
        // The shadow state is set before the broadcast so a receiver that queries the device sees
        // the same bond state the intent carries.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, analyzer).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle(0);
    }

    /** The link comes up, the phone bonds, and a second later discovery enables notifications. */
    private void linkAndBond() {
        callback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        bondState(BluetoothDevice.BOND_BONDING);
        // Listed as bonded before the BOND_BONDED broadcast, so the app finds the analyzer among
        // the bonded devices when it reacts to it.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(analyzer)));
        bondState(BluetoothDevice.BOND_BONDED);
        idle(1000);
    }

    private void linkBonded() {
        callback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        idle(1000);
    }

    /** A notification from the analyzer, delivered as the system does. */
    private void notifyApp(int... values) {
        byte[] value = bytes(values);
        notifier.setValue(value);
        callback().onCharacteristicChanged(gatt(), notifier, value);
        idle(0);
    }

    /** What the app last wrote to the analyzer's write characteristic. */
    private byte[] written() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** The service's messages to its client, as title and value. */
    private List<String> record() {
        List<String> got = new ArrayList<>();
        // Replaces the service's messenger, so from here on the test rather than a bound activity
        // receives the service's messages.
        binder.setMessenger(new Messenger(new Handler(Looper.getMainLooper(), m -> {
            // Only status messages are kept; their value is a Double, and intValue turns 6.4 into
            // 6 and leaves -1, used where a status has no number, as -1.
            if (m.what == 3) {
                Pair<?, ?> status = (Pair<?, ?>) m.obj;
                got.add(status.first + " " + ((Double) status.second).intValue());
            }
            return true;
        })));
        return got;
    }

    // ---- the screens

    private static Fragment current(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    private static View view(MainActivity activity, int id) {
        return current(activity).getView().findViewById(id);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
    }

    private static void click(View view) {
        // performClick fires listeners even on a disabled view, so the check keeps tests from
        // pressing what a user could not.
        assertTrue(view.isEnabled());
        view.performClick();
        idle(0);
    }

    private static void click(MainActivity activity, int id) {
        click(view(activity, id));
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage)).getText().toString();
    }

    private static void clickDialog(int id) {
        click(ShadowDialog.getLatestDialog().findViewById(id));
    }

    private String motor(String description) {
        return String.format(app.getString(R.string.a1c_automated_calibration_motor_desc), description);
    }

    // ---- the jobs

    @Test
    public void automatedTestFromTheLotCodeToDisposal() throws Exception {
        serviceFor(false);
        // Location is off only for the first attempt, which must end in the location error dialog;
        // the second attempt runs with it restored.
        location(Settings.Secure.LOCATION_MODE_OFF);
        MainActivity activity = startAutomated();
        assertEquals(app.getString(R.string.error_location_disabled), dialogMessage());
        location(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        automated(activity);
        assertEquals(app.getString(R.string.a1c_automated_connecting_aina2), text(activity, R.id.tvInstruction));
        // Half a second later the scan has begun and the status line says so.
        idle(500);
        assertEquals(app.getString(R.string.a1c_automated_scanning), status(activity));

        // Protocol 2, no error status, calibrated and not yet bonded: the advertisement the app
        // accepts, stopping the scan and connecting.
        advertise(advert(2, 255, 1, 0));
        assertEquals(app.getString(R.string.a1c_automated_scanning_stopped), status(activity));
        linkAndBond();
        assertEquals(analyzer.getAddress(), prefs().getString("a1c_automated_bonded_device_address", null));
        AppRule.scanCode(activity, "A45");
        // Polls until the preference holds the scanned code instead of assuming it is stored by
        // the time scanCode returns.
        AppRule.waitUntil(() -> "A45".equals(prefs().getString("strip_code_a1c2", null)));
        assertEquals(app.getString(R.string.plug_in_device), text(activity, R.id.tvInstruction));
        AppRule.plugIn(activity);
        assertEquals(app.getString(R.string.a1c_insert_strip_fresh), text(activity, R.id.tvInstruction));
        AppRule.runner("A1C_ANALYZING_STRIP", -1);
        AppRule.runner("A1C_REMOVE_STRIP", -1);
        assertEquals(app.getString(R.string.a1c_automated_remove_strip), text(activity, R.id.tvInstruction));
        click(activity, R.id.btnNext);
        assertEquals(app.getString(R.string.a1c_automated_load_consumables), text(activity, R.id.tvInstruction));
        click(activity, R.id.btnNext);
        assertEquals(app.getString(R.string.a1c_automated_drop_sample_reagent), text(activity, R.id.tvInstruction));
        // After one minute without the next step a warning appears; after a further five minutes,
        // six in all, the timeout becomes an error dialog.
        idle(60_000);
        assertEquals(app.getString(R.string.warning_a1c_automated_drop_sample_reagent_timeout),
                text(activity, R.id.tvInstructionWarning));
        idle(300_000);
        assertEquals(app.getString(R.string.error_a1c_automated_drop_sample_reagent_timeout), dialogMessage());
        clickDialog(R.id.btnDialogCancel);
        click(activity, R.id.btnNext);
        // Next on the drop step is the only command before the analyzer starts, a single byte
        // 0x81.
        assertArrayEquals(bytes(0x81), written());
        assertEquals(app.getString(R.string.a1c_automated_processing_sample), text(activity, R.id.tvInstruction));

        // a look at Settings meanwhile: back on the test, the analyzer's statuses still arrive
        activity.findViewById(R.id.btnSettings).performClick();
        started.controller.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        idle(0);
        settings.get().findViewById(R.id.btnBack).performClick();
        started.controller.resume();
        settings.pause().stop().destroy();
        // Leaving for Settings and coming back leaves one unbound connection on record, and the
        // notifications below still change this activity's status line.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        notifyApp(3);
        assertEquals("A1C_AUTOMATED_STARTED", status(activity));
        notifyApp(4, 3, 1);
        assertEquals("A1C_AUTOMATED_CURRENT_TASK_RUNNING: 3", status(activity));
        notifyApp(4, 6, 2);
        assertEquals("A1C_AUTOMATED_DATA_CHANGE: 6", status(activity));
        // 0x3A98 is 15000, reported as battery level 2; the trailing 1 is the low-battery flag
        // that also raises the warning.
        notifyApp(1, 0x3A, 0x98, 1);
        assertEquals("A1C_AUTOMATED_UPDATE_BATTERY: 2", status(activity));
        assertEquals(app.getString(R.string.warning_a1c_automated_battery_low), text(activity, R.id.tvInstructionWarning));
        notifyApp(2, 2);
        assertEquals(app.getString(R.string.error_a1c_automated_tray_lid_open), dialogMessage());
        notifyApp(5);
        assertEquals("A1C_AUTOMATED_USER_CANCEL", status(activity));
        notifyApp(6);
        assertEquals("A1C_AUTOMATED_STANDBY: 1", status(activity));
        // Task 13 with 2 in the last byte moves the screen on to inserting the strip.
        notifyApp(4, 13, 2);
        assertEquals(app.getString(R.string.a1c_automated_insert_strip), text(activity, R.id.tvInstruction));

        AppRule.runner("A1C2_ANALYZING_SAMPLE", -1);
        AppRule.runner("WITHIN_RANGE", 6.4);
        assertEquals(String.format(app.getString(R.string.a1c_reading_format), 6.4f), text(activity, R.id.tvReading));
        // The reading is saved through the content provider; the first row must hold 6.4 and
        // A1C2's type id.
        try (Cursor saved = app.getContentResolver().query(AinaContentProvider.CONTENT_URI,
                new String[] {"value", "type"}, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals(6.4f, saved.getFloat(0), 0.001);
            assertEquals(TestType.A1C2.getId(), saved.getInt(1));
        }
        click(activity, R.id.btnDone);
        assertEquals(InstructionFragment.Instruction.A1C_AUTOMATED_SHOWING_READING_ITEMS_DISPOSE,
                current(activity).getArguments().getSerializable("instruction"));
        // A non-success status with STATE_DISCONNECTED; during disposal it only shows a warning
        // and the flow can still finish.
        callback().onConnectionStateChange(gatt(), 19, BluetoothGatt.STATE_DISCONNECTED);
        idle(0);
        assertEquals(app.getString(R.string.warning_a1c_automated_disconnected), text(activity, R.id.tvInstructionWarning));
        click(activity, R.id.btnNext);
        assertNull(current(activity));
    }

    @Test
    public void errorsOfTheServiceStartReachTheScreen() throws Exception {
        shadowOf(adapter).setEnabled(false);
        serviceFor(false);
        MainActivity activity = startAutomated();
        assertEquals(app.getString(R.string.error_ble_not_enabled), dialogMessage());

        shadowOf(adapter).setEnabled(true);
        // Two bonded devices carry analyzer names and a third has no name; the app must refuse to
        // choose between the named two.
        BluetoothDevice other = adapter.getRemoteDevice("C0:FF:EE:00:00:07");
        shadowOf(other).setName("Aina 2 #7");
        BluetoothDevice nameless = adapter.getRemoteDevice("C0:FF:EE:00:00:99");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(analyzer, other, nameless)));
        serviceFor(false);
        automated(activity);
        assertEquals(app.getString(R.string.error_a1c_automated_multiple_bonded_devices), dialogMessage());
    }

    @Test
    public void maintenanceWithoutTheAnalyzerSaysItIsNotConnected() throws Exception {
        serviceFor(true);
        MainActivity activity = selectMaintenance();
        // a headset connecting meanwhile is not the analyzer
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("C0:FF:EE:00:00:55")));
        // Ten seconds with no analyzer advertising and only an unrelated ACL connection end in the
        // not-connected dialog while maintenance stays on screen.
        idle(10_000);
        assertTrue(current(activity) instanceof DebugFragment);
        assertEquals(app.getString(R.string.error_a1c_automated_not_connected), dialogMessage());
    }

    @Test
    public void maintenanceRoutinesResetAndDeviceId() throws Exception {
        MainActivity activity = startMaintenance();
        assertEquals("Aina2 Firmware v1.4.2, Protocol v2", status(activity));
        assertEquals("Device id: 300", text(activity, R.id.btnUpdateDeviceID));
        int[] routines = {R.id.btnDebugTest1, R.id.btnDebugTest2, R.id.btnDebugTest3, R.id.btnDebugTest4};
        // Routine i writes 0xC5 followed by i + 1; the calibration button stays disabled until the
        // analyzer answers, with 68 and 69 alternating between routines.
        for (int i = 0; i < routines.length; i++) {
            click(activity, routines[i]);
            assertArrayEquals(bytes(0xC5, i + 1), written());
            assertFalse(view(activity, R.id.btnCalibrationMode).isEnabled());
            notifyApp(68 + i % 2);
            assertTrue(view(activity, R.id.btnCalibrationMode).isEnabled());
        }
        click(activity, R.id.btnFactoryReset);
        clickDialog(R.id.btnDialogCancel);
        // Cancelling the reset writes nothing, so the latest bytes are still routine 4's.
        assertArrayEquals(bytes(0xC5, 4), written());
        click(activity, R.id.btnFactoryReset);
        clickDialog(R.id.btnDialogAction);
        assertArrayEquals(bytes(0xC5, 6), written());
        notifyApp(69);

        click(activity, R.id.btnUpdateDeviceID);
        EditText id = ShadowDialog.getLatestDialog().findViewById(R.id.etCode);
        assertEquals("300", id.getText().toString());
        id.setText("");
        clickDialog(R.id.btnDialogAction);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // An empty id keeps the dialog open and sends nothing new; the last write is still the
        // reset.
        assertArrayEquals(bytes(0xC5, 6), written());
        id.setText("1234");
        clickDialog(R.id.btnDialogAction);
        // 1234 is 0x04D2, sent high byte first after the 0xC4 command; the maintenance screen then
        // closes back to test selection.
        assertArrayEquals(bytes(0xC4, 0x04, 0xD2), written());
        assertNull(current(activity));
        assertEquals(app.getString(R.string.test_select_title), 
                ((TextView) activity.findViewById(R.id.tvInstructionTitle)).getText().toString());
    }

    @Test
    public void calibrationThroughTheThreeMotors() throws Exception {
        MainActivity activity = startMaintenance();
        click(activity, R.id.btnCalibrationMode);
        assertEquals(motor("M1 (Tray)"), text(activity, R.id.tvMotorDesc));
        click(activity, R.id.btnStartCalibration);
        assertArrayEquals(bytes(0xC1, 1), written());
        click(activity, R.id.btnIncrease50);
        // The byte after the motor number is 0 for an increase and 1 for a decrease, then two
        // bytes give the step count, here 0 and 50.
        assertArrayEquals(bytes(0xC2, 1, 0, 0, 50), written());
        click(activity, R.id.btnDecrease1);
        assertArrayEquals(bytes(0xC2, 1, 1, 0, 1), written());
        // 0x012C is 300, shown as the motor's current steps.
        notifyApp(65, 0x01, 0x2C);
        assertEquals(String.format(app.getString(R.string.a1c_automated_calibration_steps_desc), 300),
                text(activity, R.id.tvCurrentSteps));
        click(activity, R.id.btnSaveCalibration);
        assertArrayEquals(bytes(0xC3, 1), written());
        // This answer to the M1 save moves the screen on to the second motor.
        notifyApp(67, 0, 0x01, 0x31);

        assertEquals(motor("M2 (Lead Screw)"), text(activity, R.id.tvMotorDesc));
        click(activity, R.id.btnStartCalibration);
        click(activity, R.id.btnSaveCalibration);
        // M2 saves with 0xC8 first, and Skip is disabled until the analyzer answers with 72 and
        // the jig dialog appears.
        assertArrayEquals(bytes(0xC8, 2), written());
        assertFalse(view(activity, R.id.btnSkip).isEnabled());
        notifyApp(72);
        assertEquals(app.getString(R.string.remove_jig_dialog_message), dialogMessage());
        clickDialog(R.id.btnDialogAction);
        // Only after the jig dialog is confirmed does the usual 0xC3 save go out; the next 72
        // moves on to M3.
        assertArrayEquals(bytes(0xC3, 2), written());
        notifyApp(72);

        assertEquals(motor("M3 (Cam)"), text(activity, R.id.tvMotorDesc));
        click(activity, R.id.btnSkip);
        // Skipping the last motor writes 0xC5 5 and returns to the maintenance screen.
        assertArrayEquals(bytes(0xC5, 5), written());
        assertTrue(current(activity) instanceof DebugFragment);
    }

    @Test
    public void parametersReadAndWritten() throws Exception {
        MainActivity activity = startMaintenance();
        click(activity, R.id.btnSetParameters);
        assertArrayEquals(bytes(0xC6, 0x11), written());
        // 0x03E8 is 1000, the value of the first parameter, 0x11.
        notifyApp(70, 0x11, 0x03, 0xE8);
        assertEquals("1000", text(activity, R.id.etParameterValue));
        ((Spinner) view(activity, R.id.spParameters)).setSelection(4);
        idle(0);
        assertArrayEquals(bytes(0xC6, 0x21), written());
        notifyApp(71, 0x21, 0x00, 0x07);
        assertEquals("7", text(activity, R.id.etParameterValue));
        ((TextView) view(activity, R.id.etParameterValue)).setText("");
        click(activity, R.id.btnSave);
        // An empty value is not sent; the latest write is still the read request.
        assertArrayEquals(bytes(0xC6, 0x21), written());
        ((TextView) view(activity, R.id.etParameterValue)).setText("1500");
        click(activity, R.id.btnSave);
        // 1500 is 0x05DC, written after the parameter number; Save is then disabled.
        assertArrayEquals(bytes(0xC7, 0x21, 0x05, 0xDC), written());
        assertFalse(view(activity, R.id.btnSave).isEnabled());
        click(activity, R.id.btnSkip);
        assertTrue(current(activity) instanceof DebugFragment);
    }

    @Test
    public void unpairFromSettings() throws Exception {
        serviceFor(false);
        MainActivity activity = startAutomated();
        advertise(advert(2, 255, 1, 0));
        linkAndBond();
        activity.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle(0);
        View unpair = settings.findViewById(R.id.btnUnpair);
        assertEquals(View.VISIBLE, unpair.getVisibility());

        click(unpair);
        clickDialog(R.id.btnDialogAction);
        // Confirming unpair writes 0x83; an answer of 7 with 0 is shown as a failure toast.
        assertArrayEquals(bytes(0x83), written());
        notifyApp(7, 0);
        assertEquals("A1C_AUTOMATED_DELETE_BOND_FAILED", ShadowToast.getTextOfLatestToast());

        click(unpair);
        clickDialog(R.id.btnDialogAction);
        notifyApp(7, 1);
        // The analyzer answered success, but the adapter still lists it as bonded, so 250 ms later
        // the app shows the unpair instruction instead of success.
        idle(250);
        assertEquals(app.getString(R.string.unpair_dialog_message), dialogMessage());
        clickDialog(R.id.btnDialogCancel);

        click(unpair);
        clickDialog(R.id.btnDialogAction);
        notifyApp(7, 1);
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        idle(250);
        // With the bonded set empty the same answer gives success, the saved address is cleared,
        // and closing the dialog returns to MainActivity.
        assertEquals(app.getString(R.string.unpair_success_dialog_message), dialogMessage());
        assertNull(prefs().getString("a1c_automated_bonded_device_address", null));
        clickDialog(R.id.btnDialogCancel);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the groups

    @Test
    public void advertisementChecks() throws Exception {
        serviceFor(false);
        startAutomated();
        Object[][] cases = {
                {advert(0, 255, 1, 0), R.string.error_a1c_automated_firmware_outdated},
                {advert(4, 255, 1, 0), R.string.error_a1c_automated_software_outdated},
                {advert(3, 1, 1, 0), R.string.error_a1c_automated_battery_low},
                {advert(3, 2, 1, 0), R.string.error_a1c_automated_tray_lid_open},
                {advert(3, 3, 1, 0), R.string.error_a1c_automated_trash_bin_open},
                {advert(3, 4, 1, 0), R.string.error_a1c_automated_tray_lid_trash_bin_open},
                {advert(3, 9, 1, 0), R.string.error_a1c_automated_malfunction},
                {advert(1, 255, 0, 0), R.string.error_a1c_automated_uncalibrated},
        };
        for (Object[] c : cases) {
            // Every case scans again, since a rejected advertisement stops the scan; none may lead
            // to a connection.
            binder.startScan();
            idle(0);
            advertise((ScanResult) c[0]);
            assertEquals(app.getString((Integer) c[1]), dialogMessage());
            assertEquals(0, shadowOf(analyzer).getBluetoothGatts().size());
        }
    }

    @Test
    public void bondedAndUnbondedMismatches() throws Exception {
        bondedBefore();
        serviceFor(false);
        startAutomated();
        BluetoothDevice other = adapter.getRemoteDevice("C0:FF:EE:00:00:07");
        shadowOf(other).setName("Aina 2 #7");
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Another named device claims to be bonded while the app is bonded to the analyzer;
            // the saved address is kept.
            callback.onScanResult(1, new ScanResult(other, advert(2, 255, 1, 1).getScanRecord(), -50, 0L));
        }
        idle(0);
        assertEquals(app.getString(R.string.error_a1c_automated_not_bonded_app_bonded), dialogMessage());
        assertEquals(analyzer.getAddress(), prefs().getString("a1c_automated_bonded_device_address", null));

        binder.startScan();
        idle(0);
        // The analyzer itself now advertises as not bonded, which gives the same error but clears
        // the saved address.
        advertise(advert(2, 255, 1, 0));
        assertEquals(app.getString(R.string.error_a1c_automated_not_bonded_app_bonded), dialogMessage());
        assertNull(prefs().getString("a1c_automated_bonded_device_address", null));

        binder.startScan();
        idle(0);
        // With no saved address, an analyzer claiming a bond is refused before any connection is
        // made.
        advertise(advert(2, 255, 1, 1));
        assertEquals(app.getString(R.string.error_a1c_automated_bonded_app_not_bonded), dialogMessage());
        assertEquals(0, shadowOf(analyzer).getBluetoothGatts().size());
    }

    @Test
    public void discoveryWithoutTheAnalyzersServiceIsAMalfunction() throws Exception {
        // the device offers a battery service only
        BluetoothGattService battery = new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(analyzer).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(battery));
        bondedBefore();
        serviceFor(true);
        selectMaintenance();
        advertise(advert(2, 255, 0, 1));
        linkBonded();
        assertEquals(app.getString(R.string.error_ble_malfunction), dialogMessage());
    }

    @Test
    public void rebindRegistersAgainAndDestroyClosesTheLink() throws Exception {
        startMaintenance();
        // Unbinding, rebinding and unbinding again must not close the link; only destroy does.
        service.unbind().rebind().unbind();
        service.destroy();
        assertTrue(shadowOf(gatt()).isClosed());
    }

    @Test
    public void failedWriteForcesStandby() throws Exception {
        MainActivity activity = startMaintenance();
        click(activity, R.id.btnDebugTest1);
        assertArrayEquals(bytes(0xC5, 1), written());
        callback().onCharacteristicWrite(gatt(), gatt().getService(SERVICE).getCharacteristic(WRITE),
                BluetoothGatt.GATT_FAILURE);
        idle(0);
        // A failed write is answered with the single byte 0x84 and the malfunction dialog.
        assertArrayEquals(bytes(0x84), written());
        assertEquals(app.getString(R.string.error_ble_malfunction), dialogMessage());
    }

    @Test
    public void notificationDecoding() throws Exception {
        bondedBefore();
        serviceFor(false);
        // Recording starts before the advertisement, so the connection message is captured too.
        List<String> got = record();
        idle(0);
        advertise(advert(2, 255, 1, 1));
        linkBonded();
        assertEquals(Arrays.asList("A1C_AUTOMATED_CONNECTED -1"), got);
        got.clear();

        notifyApp(1, 0x32, 0xC8, 0);     // 13000
        notifyApp(1, 0x36, 0xAF, 0);     // 13999: the same level sends nothing
        notifyApp(1, 0x3A, 0x98, 0);     // 15000
        notifyApp(1, 0x3C, 0x8C, 0);     // 15500
        notifyApp(1, 0x40, 0x74, 1);     // 16500, with the low-battery flag
        // 0x9000 read as a signed short is negative; with the too-short packet after it, the six
        // expected messages come from the level changes and the flag.
        notifyApp(1, 0x90, 0x00, 0);     // negative as a short
        notifyApp(1, 0x90, 0x00);        // too short
        assertEquals(Arrays.asList("A1C_AUTOMATED_UPDATE_BATTERY 1", "A1C_AUTOMATED_UPDATE_BATTERY 2",
                "A1C_AUTOMATED_UPDATE_BATTERY 3", "A1C_AUTOMATED_UPDATE_BATTERY 0",
                "WARNING_A1C_AUTOMATED_BATTERY_LOW -1", "A1C_AUTOMATED_UPDATE_BATTERY 1"), got);
        got.clear();

        notifyApp(2, 3);
        notifyApp(2, 4);
        // 0x0510 is 1296, reported with the malfunction; the bare 0x05 without a code sends
        // nothing.
        notifyApp(2, 0x05, 0x10);
        notifyApp(2, 0x05);
        assertEquals(Arrays.asList("ERROR_A1C_AUTOMATED_TRASH_BIN_OPEN -1",
                "ERROR_A1C_AUTOMATED_TRAY_LID_TRASH_BIN_OPEN -1", "ERROR_A1C_AUTOMATED_MALFUNCTION 1296"), got);
        got.clear();

        notifyApp(65, 0x01, 0x2C);
        // 66 with the same count as the last update reports an error; with 301 it is a normal
        // update.
        notifyApp(66, 0x01, 0x2C);
        notifyApp(66, 0x01, 0x2D);
        // Status 1 here carries 0x0032 = 50 as an update before the save message.
        notifyApp(67, 1, 0x00, 0x32);
        assertEquals(Arrays.asList("A1C_AUTOMATED_CALIBRATION_STEPS_UPDATE 300",
                "ERROR_A1C_AUTOMATED_CALIBRATION_STEPS_UPDATE 300", "A1C_AUTOMATED_CALIBRATION_STEPS_UPDATE 301",
                "A1C_AUTOMATED_CALIBRATION_STEPS_UPDATE 50", "A1C_AUTOMATED_CALIBRATION_STEPS_SAVE -1"), got);
        got.clear();

        notifyApp(4, 4, 2);
        notifyApp(4, 13, 1);
        assertEquals(Arrays.asList("A1C_AUTOMATED_CURRENT_TASK_RUNNING 4", "A1C_AUTOMATED_CURRENT_TASK_RUNNING 13",
                "A1C_AUTOMATED_TASK_COMPLETED 13"), got);
    }
}
