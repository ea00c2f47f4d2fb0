/*
 * Runs the app's main screen. It keeps the chosen TestType, checks the app's compatibility at
 * start, and moves through a test by swapping fragments in one container, each with its own
 * back-stack entry. Statuses reach it through one messenger from DeviceService (the meter runner),
 * BLEService (the automated analyzer) and some fragments, and updateUI2 routes each one by the
 * enum that declares its title. Fragments report back through onFragmentDone, which forwards the
 * tag to the runner and picks the next screen, while onStepDone walks InstructionFragment's steps
 * by group. endTest pops every fragment and unbinds both services; it runs both when a test starts
 * and when the back stack empties.
 */
package com.alveren.aina;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alveren.aina.bluetooth.BLEService;
import com.alveren.aina.hardware.DeviceService;
import com.alveren.aina.production.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.Date;

import android.bluetooth.le.ScanResult;

import app.config.AppUtils;
import app.config.DeviceException;
import app.config.MetadataChecker;
import app.instruction.CalibrationFragment;
import app.instruction.CodeInstructionFragment;
import app.instruction.DebugFragment;
import app.instruction.DebugConsoleFragment;
import app.instruction.InstructionFragment;
import app.instruction.BasicInstructionFragment;
import app.instruction.StackedInstructionFragment;
import app.instruction.ReadingFragment;
import app.instruction.SetParameterFragment;
import app.navigation.OnFragmentDoneListener;
import connection.DeviceConnection;
import device.protocol.DeviceCommand;
import device.protocol.TestResultRecord;
import device.protocol.TestType;

/**
 * The launcher activity: picks the test type, opens the side screens, and hosts the test flow's
 * fragments, driven by the statuses that the services send (message 3, a title and a value).
 */
public class MainActivity extends Activity implements OnFragmentDoneListener,
        CalibrationFragment.CalibrationListener, DebugConsoleFragment.DebugFragmentListener {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for TestSelectActivity. onActivityResult uses it to tell this result apart from
     * the scanner's and the debug console's results.
     */
    private static final int REQUEST_TEST_SELECT = 1;

    /**
     * Where the runner's logs and the debug console's CSV files go.
     */
    public static File debugDir;

    /**
     * Each dialog names its message; the enum constant is the status title that raises it.
     */
    public enum ErrorType {
        ERROR_A1C_AUTOMATED_ANY_DEVICE_NOT_FOUND(R.string.error_a1c_automated_any_device_not_found),
        ERROR_A1C_AUTOMATED_BATTERY_LOW(R.string.error_a1c_automated_battery_low),
        ERROR_A1C_AUTOMATED_BONDED_APP_NOT_BONDED(R.string.error_a1c_automated_bonded_app_not_bonded),
        ERROR_A1C_AUTOMATED_BONDED_DEVICE_NOT_FOUND(R.string.error_a1c_automated_bonded_device_not_found),
        ERROR_A1C_AUTOMATED_CALIBRATION_STEPS_UPDATE(R.string.error_a1c_automated_calibration_steps_update),
        ERROR_A1C_AUTOMATED_DROP_SAMPLE_REAGENT_TIMEOUT(R.string.error_a1c_automated_drop_sample_reagent_timeout),
        ERROR_A1C_AUTOMATED_FIRMWARE_OUTDATED(R.string.error_a1c_automated_firmware_outdated),
        ERROR_A1C_AUTOMATED_MALFUNCTION(R.string.error_a1c_automated_malfunction),
        ERROR_A1C_AUTOMATED_MULTIPLE_BONDED_DEVICES(R.string.error_a1c_automated_multiple_bonded_devices),
        ERROR_A1C_AUTOMATED_NOT_BONDED_APP_BONDED(R.string.error_a1c_automated_not_bonded_app_bonded),
        ERROR_A1C_AUTOMATED_NOT_CONNECTED(R.string.error_a1c_automated_not_connected),
        ERROR_A1C_AUTOMATED_SOFTWARE_OUTDATED(R.string.error_a1c_automated_software_outdated),
        ERROR_A1C_AUTOMATED_TRASH_BIN_OPEN(R.string.error_a1c_automated_trash_bin_open),
        ERROR_A1C_AUTOMATED_TRAY_LID_OPEN(R.string.error_a1c_automated_tray_lid_open),
        ERROR_A1C_AUTOMATED_TRAY_LID_TRASH_BIN_OPEN(R.string.error_a1c_automated_tray_lid_trash_bin_open),
        ERROR_A1C_AUTOMATED_UNCALIBRATED(R.string.error_a1c_automated_uncalibrated),
        ERROR_A1C_XS_INSERT_STRIP_TIMEOUT(R.string.error_a1c_xs_insert_strip_timeout),
        ERROR_BLE_MALFUNCTION(R.string.error_ble_malfunction),
        ERROR_BLE_NOT_ENABLED(R.string.error_ble_not_enabled),
        ERROR_CONFIG_SETUP_FAILURE(R.string.error_config_setup_failure),
        ERROR_CONN_TIMEOUT(R.string.error_conn_timeout),
        ERROR_EXPIRED_SERVER_CHECKIN(R.string.error_expired_server_checkin),
        ERROR_INVALID_CODE(R.string.error_invalid_code),
        ERROR_LOCATION_DISABLED(R.string.error_location_disabled),
        ERROR_METADATA_CHECK_FAILED(R.string.error_metadata_check_failed),
        ERROR_UNSUPPORTED_APP_VERSION(R.string.error_unsupported_app_version),
        ERROR_UNSUPPORTED_APP_VERSION_UPDATE_AVAILABLE(R.string.error_unsupported_app_version_update_available),
        ERROR_UNSUPPORTED_DEVICE_MODEL(R.string.error_unsupported_device_model),
        ERROR_UNSUPPORTED_OS_NEW(R.string.error_unsupported_os_new),
        ERROR_UNSUPPORTED_OS_OLD(R.string.error_unsupported_os_old),
        ERROR_WARNING_LOW_VOLUME(R.string.error_warning_low_volume),
        ERROR_WARNING_PACKET_TIMEOUT(R.string.error_warning_packet_timeout),
        /**
         * This constant is also an ErrorType, so it is shown as an error dialog and can become
         * checkError like the others.
         */
        WARNING_NO_INTERNET_CONNECTION(R.string.warning_no_internet_connection);

        private final int messageRes;

        ErrorType(int messageRes) {
            this.messageRes = messageRes;
        }

        public int getMessageRes() {
            return messageRes;
        }
    }

    /**
     * The reading a failed measurement stands for, and the text shown for it.
     */
    public enum ReadingError {
        ERROR_READING(-1, R.string.reading_error);

        private final int code;
        private final int stringRes;

        ReadingError(int code, int stringRes) {
            this.code = code;
            this.stringRes = stringRes;
        }

        public int getCode() {
            return code;
        }

        public int getStringRes() {
            return stringRes;
        }
    }

    /**
     * The selected type. It starts as the first enabled type and is replaced only in startTest;
     * the side screens, the runner and the step logic all read it.
     */
    private TestType testType;
    /**
     * The lot code from the code screen, passed on to the runner. DEBUG and AUDIO_SETUP start the
     * runner with an empty code.
     */
    private String stripCode = "";
    /**
     * Set when the service connects and cleared by releaseServices or a disconnect. Every use
     * checks for null, because binding completes later, on the main thread.
     */
    private DeviceService.DeviceBinder deviceBinder;
    private BLEService.BLEBinder bleBinder;
    /**
     * The InstructionFragment step on screen, which onStepDone advances from. endTest resets it to
     * null.
     */
    private InstructionFragment.Instruction currentStep;
    /**
     * Holds the error dialog shown most recently; each showErrorDialog call replaces it.
     */
    private Dialog errorDialog;
    /**
     * The start's compatibility check: null until the metadata download ends, then whether this
     * start may run tests. A test chosen before then waits for it; one chosen after a failed check
     * shows the check's error again.
     */
    private Boolean testsAllowed;
    /**
     * The error shown when a test is chosen after a failed check. Any error status that arrives
     * while the check has not passed replaces the default.
     */
    private ErrorType checkError = ErrorType.ERROR_METADATA_CHECK_FAILED;
    /**
     * The test chosen while the check was still pending. Only the last choice is kept, and
     * checkCompatibility starts it once the check passes.
     */
    private TestType waitingTest;

    /**
     * The Handler runs on the main looper, so every status is handled on the UI thread in the
     * order it was sent. Code 1 is a connection change, 2 a status text, 3 a (title, value) pair
     * for updateUI2, 5 a BLE scan result handed back to the BLE service, and 6 a scanning flag.
     * Any other code is only logged.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onConnectionStateChanged();
                    break;
                case 2:
                    showStatus((String) msg.obj);
                    break;
                case 3:
                    updateUI2((Pair<String, Double>) msg.obj);
                    break;
                case 5:
                    bleBinder.forwardScanResult((ScanResult) msg.obj);
                    break;
                case 6:
                    // obj is a Boolean: true shows the scanning text, false the stopped text.
                    showStatus(getString((Boolean) msg.obj ? R.string.a1c_automated_scanning
                            : R.string.a1c_automated_scanning_stopped));
                    break;
                default:
                    Log.d(TAG, "Message " + msg.what + ": " + msg.obj);
            }
        }
    });

    private final ServiceConnection deviceServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder arrives only after bindService has returned, so the first start of the
            // runner happens here. Later starts call the binder directly from startRunner.
            deviceBinder = (DeviceService.DeviceBinder) service;
            deviceBinder.setClientMessenger(messenger);
            deviceBinder.startRunner(testType, stripCode, false);
            if (testType == TestType.AUDIO_SETUP) {
                // The next audio setup goes on from the parameters this one tries.
                getSharedPreferences("Aina", Context.MODE_PRIVATE).edit()
                        .putInt("audioSampleRate", deviceBinder.getSampleRate())
                        .putInt("audioBufferSize", deviceBinder.getBufferSize())
                        .apply();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, not on unbind. With the field
            // null, releaseServices then skips this binding.
            deviceBinder = null;
        }
    };

    private final ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleBinder = (BLEService.BLEBinder) service;
            // Analyzer statuses come back through the same messenger as the meter's, so updateUI2
            // sees both.
            bleBinder.setMessenger(messenger);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Static, so other classes can read it without a reference to the activity; it is set
        // again on every create.
        debugDir = new File(getFilesDir(), "debug");
        // At least one test type must be enabled, or get(0) throws. The same list later maps
        // TestSelectActivity's position back to a type.
        testType = TestType.getEnabledTestTypes(this).get(0);
        showTestType();
        setInstructionTitle(R.string.test_select_title);

        findViewById(R.id.btnTestSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen position comes back in onActivityResult under "key_position".
                startActivityForResult(new Intent(MainActivity.this, TestSelectActivity.class),
                        REQUEST_TEST_SELECT);
            }
        });
        findViewById(R.id.btnSettings).setOnClickListener(sideScreen(SettingsActivity.class));
        findViewById(R.id.btnHelp).setOnClickListener(sideScreen(HelpActivity.class));
        findViewById(R.id.btnPreviousReadings).setOnClickListener(sideScreen(PreviousReadingsActivity.class));

        // Back that leaves a test's last screen for the start screen ends the test; checked once
        // the fragment manager is done, as a step that makes way for another empties the stack too
        getFragmentManager().addOnBackStackChangedListener(() -> new Handler(Looper.getMainLooper()).post(() -> {
            // endTest itself empties the stack and so fires this listener again. The second run
            // finds nothing to pop and no bound service, so it only resets the title. After
            // startTest, the posted check runs once the new fragment has been added, so the count
            // is 1 and the test goes on.
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                endTest();
            }
        }));

        // The check's result lands in testsAllowed before a waiting test is retried. After a
        // failed check waitingTest stays set but never starts, and the next choice shows
        // checkError instead.
        new MetadataChecker(this, messenger) {
            @Override
            public boolean checkCompatibility() {
                testsAllowed = super.checkCompatibility();
                if (testsAllowed && waitingTest != null) {
                    selectTestType(waitingTest);
                }
                return testsAllowed;
            }
        }.startDownload();

        // A launching action can pick a test directly. If the check is still pending,
        // selectTestType keeps the choice in waitingTest.
        String action = getIntent().getAction();
        TestType actionType = action == null ? null : TestType.getTestTypeForAction(action, this);
        if (actionType != null) {
            selectTestType(actionType);
        }
    }

    /**
     * testType is read when the button is clicked, not when the listener is built, so a later
     * selection reaches the side screen. Both extras are keyed by the simple class names.
     */
    private View.OnClickListener sideScreen(final Class<? extends Activity> screen) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, screen);
                intent.putExtra(TestType.class.getSimpleName(), testType);
                intent.putExtra(TestType.TestMode.class.getSimpleName(), testType.getTestMode());
                startActivity(intent);
            }
        };
    }

    private void showTestType() {
        ((Button) findViewById(R.id.btnTestSelect)).setText(testType.getDisplayStringRes());
    }

    /**
     * Selects the type and starts its test; A1C2 first asks for its test mode. No test runs
     * before the start's check has passed.
     */
    private void selectTestType(final TestType selected) {
        if (testsAllowed == null) {
            waitingTest = selected;
            return;
        } else if (!testsAllowed) {
            showErrorDialog(checkError);
            return;
        }
        if (selected == TestType.A1C2) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.test_mode_title)
                    .setItems(R.array.test_modes, (dialog, which) -> {
                        selected.setTestMode(TestType.getTestModefromId(which));
                        startTest(selected);
                    })
                    .show();
        } else {
            startTest(selected);
        }
    }

    private void startTest(TestType selected) {
        testType = selected;
        showTestType();
        // Ending any earlier test first drops its fragments and service bindings, so each start
        // begins from an empty back stack with no services bound.
        endTest();
        if (testType == TestType.DEBUG || testType == TestType.AUDIO_SETUP) {
            // These types take no lot code, so the runner starts with an empty one.
            startRunner("");
        } else if (testType == TestType.A1C_AUTOMATED_DEBUG) {
            // the maintenance screen opens once the analyzer is heard, or is known not to be there
            bindBleService(true);
            showInstruction(BasicInstructionFragment.InstructionType.A1C2_AUTOMATED_CONNECTING_AINA2);
        } else if (testType == TestType.A1C2 && testType.getTestMode() == TestType.TestMode.A1C_AUTOMATED) {
            // With location turned off, the analyzer flow does not start and the only result is
            // the error dialog.
            if (!AppUtils.isLocationEnabled(this)) {
                showErrorDialog(ErrorType.ERROR_LOCATION_DISABLED);
                return;
            }
            // The flag is false for a normal test and true only for the maintenance type above.
            bindBleService(false);
            showInstruction(BasicInstructionFragment.InstructionType.A1C2_AUTOMATED_CONNECTING_AINA2);
        } else {
            // Other types ask for the lot code first. Its result comes back through
            // onFragmentDone, which calls startRunner with it.
            switchFragment(CodeInstructionFragment.newInstance(testType), CodeInstructionFragment.TAG);
        }
    }

    private void bindBleService(boolean debugEnabled) {
        Intent intent = new Intent(this, BLEService.class);
        // The BLE service reads this extra when it is bound.
        intent.putExtra("a1c_automated_debug_enabled", debugEnabled);
        bindService(intent, bleServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Back to the start: the test's screens go and its services are let go.
     */
    private void endTest() {
        // Popping from null with INCLUSIVE removes every entry, which leaves the container empty
        // to match the start title set next.
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        setInstructionTitle(R.string.test_select_title);
        currentStep = null;
        releaseServices();
    }

    private void releaseServices() {
        if (deviceBinder != null) {
            // The client messenger is cleared before unbinding, and the field is nulled so later
            // calls see no service.
            deviceBinder.setClientMessenger(null);
            unbindService(deviceServiceConnection);
            deviceBinder = null;
        }
        if (bleBinder != null) {
            bleBinder.setMessenger(null);
            unbindService(bleServiceConnection);
            bleBinder = null;
        }
    }

    /**
     * Shows a step of InstructionFragment; a step ends through onFragmentDone.
     */
    private void showStep(InstructionFragment.Instruction step) {
        // currentStep must be set before the fragment is shown, because the step's done callback
        // reaches onStepDone, which reads it.
        currentStep = step;
        switchFragment(InstructionFragment.newInstance(step), InstructionFragment.TAG);
    }

    /**
     * The steps of one mode's preparation follow each other in their declared order: the standard
     * A1C steps (A1C_REMOVE_STRIP to A1C_WAIT_STRIP_R2), then the steps named A1C_XS_,
     * A1C_SIMPLE_PIPETTE_ and A1C_AUTOMATED_ each. Any other step stands alone. The runner does not
     * know the test mode: after its A1C_REMOVE_STRIP come the chosen mode's own steps.
     */
    private static final String[] MODE_GROUPS = {"A1C_", "A1C_XS_", "A1C_SIMPLE_PIPETTE_", "A1C_AUTOMATED_"};

    private static String stepGroup(InstructionFragment.Instruction step) {
        // This relies on the standard steps being declared first, up to A1C_WAIT_STRIP_R2.
        if (step.ordinal() <= InstructionFragment.Instruction.A1C_WAIT_STRIP_R2.ordinal()) {
            return "A1C_";
        }
        for (String prefix : new String[] {"A1C_XS_", "A1C_SIMPLE_PIPETTE_", "A1C_AUTOMATED_"}) {
            // A _DISPOSE step falls outside its mode's group and forms a group of its own name, so
            // no earlier step of the mode leads into it. It ends the test in onStepDone.
            if (step.name().startsWith(prefix) && !step.name().endsWith("_DISPOSE")) {
                return prefix;
            }
        }
        // A step outside every group is a group of one, so onStepDone finds no later step that
        // follows it.
        return step.name();
    }

    private void onStepDone() {
        InstructionFragment.Instruction[] steps = InstructionFragment.Instruction.values();
        InstructionFragment.Instruction step = currentStep;
        // Leaving the drop-sample step tells the analyzer to start its test, whichever step is
        // shown next.
        if (step == InstructionFragment.Instruction.A1C_AUTOMATED_DROP_SAMPLE_REAGENT && bleBinder != null) {
            bleBinder.startTest();
        }
        // For A1C_REMOVE_STRIP the search uses the chosen mode's group instead of the step's own.
        // With the XS mode, for example, the next screen is the first later step named A1C_XS_.
        String group = step == InstructionFragment.Instruction.A1C_REMOVE_STRIP
                ? MODE_GROUPS[testType.getTestMode().ordinal()] : stepGroup(step);
        // Only later steps are searched, so the declaration order is the order on screen, and a
        // step with no later group member falls through to the cases below.
        for (int i = step.ordinal() + 1; i < steps.length; i++) {
            if (stepGroup(steps[i]).equals(group)) {
                showStep(steps[i]);
                return;
            }
        }
        // When the mixing wait is the last step of its group, it hands over to the stacked screen,
        // whose timers then report insert-strip timeouts.
        if (step == InstructionFragment.Instruction.A1C_XS_WAIT_MIX) {
            switchFragment(StackedInstructionFragment.newInstance(
                    StackedInstructionFragment.InstructionStep.A1C_XS_APPLY_MIX_R2_INSERT_STRIP), StackedInstructionFragment.TAG);
        } else if (step == InstructionFragment.Instruction.A1C_SIMPLE_PIPETTE_WAIT_MIX) {
            switchFragment(StackedInstructionFragment.newInstance(
                    StackedInstructionFragment.InstructionStep.A1C_SIMPLE_PIPETTE_APPLY_MIX_R2_INSERT_STRIP), StackedInstructionFragment.TAG);
        } else if (step.name().endsWith("_DISPOSE") || step == InstructionFragment.Instruction.AUDIO_SETUP_DONE) {
            endTest();
        }
    }

    /**
     * Binds DeviceService, which then starts the runner with the strip code.
     */
    private void startRunner(String code) {
        // The code is kept so the connection callback can pass it to the runner when the bind
        // completes.
        stripCode = code;
        if (deviceBinder != null) {
            deviceBinder.startRunner(testType, stripCode, false);
        } else {
            bindService(new Intent(this, DeviceService.class), deviceServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (testType == TestType.DEBUG) {
            switchFragment(new DebugConsoleFragment(), DebugConsoleFragment.TAG);
        } else {
            // On the first start deviceBinder is still null, so this shows the connect-device
            // screen. Message 1 later shows the insert-strip screen once the meter is connected.
            onConnectionStateChanged();
        }
    }

    /**
     * The step that the meter's connection calls for: plug it in, or insert a strip.
     */
    private void onConnectionStateChanged() {
        if (testType == TestType.DEBUG) {
            return;
        }
        if (deviceBinder != null
                && deviceBinder.getConnectionState() == DeviceService.ConnectionState.PHYSICALLY_CONNECTED) {
            // The instruction is found by name. For a type named X, InstructionType needs both
            // X_INSERT_STRIP_FRESH and X_CONNECT_DEVICE, or valueOf throws.
            showInstruction(BasicInstructionFragment.InstructionType.valueOf(testType.name() + "_INSERT_STRIP_FRESH"));
        } else {
            showInstruction(BasicInstructionFragment.InstructionType.valueOf(testType.name() + "_CONNECT_DEVICE"));
        }
    }

    private void showInstruction(BasicInstructionFragment.InstructionType instructionType) {
        BasicInstructionFragment fragment = BasicInstructionFragment.newInstance(instructionType);
        // The code state shows the strip code on insert-strip screens. Audio setup has no code, so
        // it is left out.
        if (instructionType.name().endsWith("_INSERT_STRIP_FRESH") && testType != TestType.AUDIO_SETUP) {
            fragment.setCodeState(true, stripCode);
        }
        switchFragment(fragment, BasicInstructionFragment.TAG);
    }

    public void switchFragment(Fragment fragment, String tag) {
        // Each replace is added to the back stack under its tag. That lets finishFragment pop back
        // to it by name and lets Back go back one screen at a time.
        getFragmentManager().beginTransaction()
                .replace(R.id.flFragmentContainer, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
        // Running the transaction now makes currentFragment return the new fragment right away.
        // updateAnalyzer depends on this right after openMaintenance.
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Ends the fragment shown under the tag, with the steps under the same tag right below it.
     */
    public void finishFragment(String tag, String result) {
        // INCLUSIVE pops the newest entry with this name and every entry above it. If no entry has
        // the name, nothing is popped.
        getFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private Fragment currentFragment() {
        return getFragmentManager().findFragmentById(R.id.flFragmentContainer);
    }

    public void setInstructionTitle(int titleRes) {
        ((TextView) findViewById(R.id.tvInstructionTitle)).setText(titleRes);
    }

    public void showStatus(String status) {
        ((TextView) findViewById(R.id.tvStatus)).setText(status);
    }

    public void showErrorDialog(ErrorType errorType) {
        errorDialog = new Dialog(this, R.style.AinaDialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.aina_dialog, null);
        ((TextView) dialogView.findViewById(R.id.tvDialogTitle)).setText(R.string.error_dialog_title);
        ((TextView) dialogView.findViewById(R.id.tvDialogMessage)).setText(errorType.getMessageRes());
        // The layout's cancel button is relabelled and serves as the OK button.
        Button ok = dialogView.findViewById(R.id.btnDialogCancel);
        ok.setText(R.string.dialog_button_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
        errorDialog.setContentView(dialogView);
        errorDialog.show();
    }

    /**
     * Handles one status: a step, a warning on the current step, an error, a reading or a
     * download notice.
     */
    public void updateUI2(Pair<String, Double> status) {
        String title = status.first;
        Log.d(TAG, "updateUI2: " + title + " " + status.second);
        Fragment current = currentFragment();
        // The enums are tried in this order, so a title declared in more than one enum goes to the
        // first match.
        if (isConstant(BasicInstructionFragment.InstructionType.class, title)) {
            showInstruction(BasicInstructionFragment.InstructionType.valueOf(title));
        } else if (isConstant(BasicInstructionFragment.WarningType.class, title)) {
            BasicInstructionFragment.WarningType warningType = BasicInstructionFragment.WarningType.valueOf(title);
            // A warning that arrives while neither kind of instruction screen is shown is dropped.
            if (current instanceof BasicInstructionFragment) {
                ((BasicInstructionFragment) current).showWarning(warningType);
            } else if (current instanceof StackedInstructionFragment) {
                ((StackedInstructionFragment) current).showWarning(warningType);
            }
        } else if (isConstant(ErrorType.class, title)) {
            if (!Boolean.TRUE.equals(testsAllowed)) {
                // no test runs before the check has passed: this is the check's error
                checkError = ErrorType.valueOf(title);
            }
            if (testType == TestType.A1C_AUTOMATED_DEBUG && title.endsWith("_DEVICE_NOT_FOUND")) {
                // no analyzer: the maintenance screen opens and says it is not connected
                openMaintenance();
            } else {
                showErrorDialog(ErrorType.valueOf(title));
            }
        } else if (isConstant(ReadingFragment.ReadingType.class, title)) {
            ReadingFragment.ReadingType readingType = ReadingFragment.ReadingType.valueOf(title);
            // status.second is the reading. An ERROR reading is shown but not saved.
            float reading = status.second.floatValue();
            switchFragment(ReadingFragment.newInstance(reading, testType, readingType), ReadingFragment.TAG);
            if (readingType != ReadingFragment.ReadingType.ERROR) {
                // The record is saved with the current time and the test type.
                new TestResultRecord(new Date(), reading, testType).save(this);
            }
        } else if (isConstant(InstructionFragment.Instruction.class, title)) {
            // The value of this status is the hysteresis found. It is saved with the runner's
            // sample rate and buffer size, and audioSetupDone marks the setup as finished.
            if (title.equals("AUDIO_SETUP_DONE")) {
                getSharedPreferences("Aina", Context.MODE_PRIVATE).edit()
                        .putInt("audioSampleRate", deviceBinder.getSampleRate())
                        .putInt("audioBufferSize", deviceBinder.getBufferSize())
                        .putInt("audioHysteresisValue", status.second.intValue())
                        .putBoolean("audioSetupDone", true)
                        .apply();
            }
            InstructionFragment.Instruction step = InstructionFragment.Instruction.valueOf(title);
            if (step == InstructionFragment.Instruction.A1C_REMOVE_STRIP
                    && testType.getTestMode() == TestType.TestMode.A1C_AUTOMATED) {
                // the analyzer's own steps take the checked strip from the meter
                step = InstructionFragment.Instruction.A1C_AUTOMATED_REMOVE_STRIP;
            }
            showStep(step);
        } else if (title.equals("DEBUG_ANALYZED_VALUES") && current instanceof DebugConsoleFragment) {
            ((DebugConsoleFragment) current).readAnalyzedValues();
        } else if (title.equals("INFO_DOWNLOAD_CONFIG_SHOW") || title.equals("INFO_DOWNLOAD_CONFIG_HIDE")) {
            // The download bar is shown or hidden by which of the two titles came in.
            findViewById(R.id.pbDownload).setVisibility(
                    title.equals("INFO_DOWNLOAD_CONFIG_SHOW") ? View.VISIBLE : View.GONE);
        } else if (title.startsWith("A1C_AUTOMATED_")) {
            updateAnalyzer(title, status.second, current);
        }
    }

    /**
     * The automated analyzer's statuses: steps, the maintenance screens' updates, and notices for
     * the status line.
     */
    private void updateAnalyzer(String title, double value, Fragment current) {
        switch (title) {
            case "A1C_AUTOMATED_CONNECTED":
                if (testType == TestType.A1C_AUTOMATED_DEBUG) {
                    // After openMaintenance the DebugFragment is current, because switchFragment
                    // runs its transaction at once, so the refresh below reaches it.
                    if (!(current instanceof DebugFragment)) {
                        openMaintenance();
                    }
                    ((DebugFragment) currentFragment()).refreshDeviceInfo();
                } else if (deviceBinder == null) {
                    // the analyzer is there: the strips' lot code, then the meter, as in the other modes
                    startCodeSelect();
                }
                break;
            case "A1C_AUTOMATED_DISCONNECTED":
                // This re-enters updateUI2 under a WARNING_ title, so the status is routed like
                // any other.
                updateUI2(Pair.create("WARNING_A1C_AUTOMATED_DISCONNECTED", value));
                break;
            case "A1C_AUTOMATED_TASK_COMPLETED":
                // A finished analyzer task brings back the insert-strip screen.
                showInstruction(BasicInstructionFragment.InstructionType.A1C2_AUTOMATED_INSERT_STRIP);
                break;
            case "A1C_AUTOMATED_DEBUG_CONTROLS_TOGGLE":
                ((DebugFragment) current).setButtonsEnabled(true);
                break;
            case "A1C_AUTOMATED_CALIBRATION_STEPS_UPDATE":
                ((CalibrationFragment) current).showSteps((int) value);
                break;
            case "A1C_AUTOMATED_CALIBRATION_STEPS_SAVE":
                ((CalibrationFragment) current).advanceCalibration();
                break;
            case "A1C_AUTOMATED_PARAMETER_UPDATE":
                ((SetParameterFragment) current).showSavedValue((int) value);
                break;
            default:
                // -1 marks a notice with no number. A value of 3 shows the title followed by ":
                // 3", while -1 shows the title alone.
                showStatus(value == -1 ? title : title + ": " + (int) value);
        }
    }

    /**
     * The connecting step makes way for the maintenance screen, so that leaving it leaves for the
     * start screen.
     */
    private void openMaintenance() {
        finishFragment(BasicInstructionFragment.TAG, "");
        // The title is reset to the start title because the maintenance screen does not set one
        // here.
        setInstructionTitle(R.string.test_select_title);
        switchFragment(new DebugFragment(), DebugFragment.TAG);
    }

    private static <E extends Enum<E>> boolean isConstant(Class<E> type, String name) {
        // Names are compared directly, so unlike valueOf this never throws, and each call scans
        // the whole enum.
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the code scanner; its result comes back to onActivityResult.
     */
    public void scanQRCode(View view) {
        // The scanner's result comes back with IntentIntegrator.REQUEST_CODE.
        new IntentIntegrator(this).setCaptureActivity(QRCodeScanningActivity.class).initiateScan();
    }

    public void startCodeSelect() {
        switchFragment(CodeInstructionFragment.newInstance(testType), CodeInstructionFragment.TAG);
    }

    @Override
    public void onFragmentDone(String tag, String result) {
        if (deviceBinder != null) {
            // Every fragment's tag goes to the runner first, whatever the branches below then do.
            deviceBinder.runnerCommand(tag);
        }
        TestType.TestMode mode = testType.getTestMode();
        if (CodeInstructionFragment.TAG.equals(tag)) {
            // The code screen's result is the strip code.
            startRunner(result);
        } else if (InstructionFragment.TAG.equals(tag)) {
            onStepDone();
        } else if (ReadingFragment.TAG.equals(tag)
                && getResources().getBoolean(testType.isDetailedDisposeInstructionRequired())
                && mode != TestType.TestMode.A1C_XS && mode != TestType.TestMode.A1C_SIMPLE_PIPETTE) {
            // Only A1C2 in the automated mode gets the analyzer's disposal step; every other case
            // gets the general one.
            showStep(mode == TestType.TestMode.A1C_AUTOMATED && testType == TestType.A1C2
                    ? InstructionFragment.Instruction.A1C_AUTOMATED_SHOWING_READING_ITEMS_DISPOSE
                    : InstructionFragment.Instruction.SHOWING_READING_ITEMS_DISPOSE);
        } else if (ReadingFragment.TAG.equals(tag)) {
            // Otherwise, leaving the reading screen ends the test.
            endTest();
        } else {
            // Any other fragment is popped, together with the entries above it.
            finishFragment(tag, result);
        }
    }

    @Override
    public void onCommand(DeviceCommand command, Bundle parameters) {
        if (bleBinder != null) {
            // Commands are dropped while no analyzer service is bound.
            bleBinder.sendCommand(command, parameters);
        }
    }

    @Override
    public String sendCommand(String command) throws DeviceException {
        // A missing binder, a null answer and an empty answer all throw, so callers get either
        // text or a DeviceException.
        String answer = deviceBinder == null ? null : deviceBinder.queryRunner(command);
        if (answer == null || answer.isEmpty()) {
            throw new DeviceException("No answer to " + command);
        }
        return answer;
    }

    @Override
    public DeviceConnection getConnection() {
        // Returns null while no analyzer service is bound.
        return bleBinder == null ? null : bleBinder.getSensorData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment current = currentFragment();
        if (requestCode == REQUEST_TEST_SELECT) {
            if (resultCode == RESULT_OK) {
                // key_position indexes the same enabled list used in onCreate, and position 0 is
                // used when the extra is absent.
                selectTestType(TestType.getEnabledTestTypes(this).get(data.getIntExtra("key_position", 0)));
            }
        } else if (current instanceof DebugConsoleFragment) {
            current.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == IntentIntegrator.REQUEST_CODE && current instanceof CodeInstructionFragment) {
            IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // With result code 11 the code is read from the "code_entered" extra; otherwise it is
            // taken from the parsed scan.
            String code = resultCode == 11 ? data.getStringExtra("code_entered")
                    : scan == null ? null : scan.getContents();
            // A null or empty code leaves the code field as it is.
            if (code != null && !code.isEmpty()) {
                ((CodeInstructionFragment) current).setCodeText(code);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (deviceBinder != null) {
            // This is paired with enableResume in onResume.
            deviceBinder.disableResume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deviceBinder != null) {
            deviceBinder.enableResume();
        }
        if (bleBinder != null) {
            // Settings hands the analyzer's service its own messenger while it is shown
            bleBinder.setMessenger(messenger);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This unbinds whatever services are still bound when the activity goes.
        releaseServices();
    }
}
