/*
 * Debug console that turns form input into comma-separated text commands and sends them through
 * the host activity, which must implement DebugFragmentListener. onAttach captures that listener.
 * onCreateView binds the controls, fills in defaults and sends the default config after a delay,
 * and onClick builds each command, reporting failures through showStatus. Calibration takes two
 * steps: an analyze button stores a row index in analyzeIndex and requests a strip analysis, then
 * readAnalyzedValues fetches the red and blue pair into that row. Setting a CSV file resends the
 * config, sends phone info and the path, then locks the config controls.
 */
package app.instruction;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.config.DeviceException;
import com.alveren.aina.MainActivity;
import com.alveren.aina.production.R;
import connection.DeviceConnection;
import device.protocol.DeviceCommand;
import fragment.BaseFragment;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;

/**
 * Every command goes through listener, so nothing here works before onAttach; the view fields stay
 * null until onCreateView.
 */
public class DebugConsoleFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag used when a scanned device ID fails to parse.
     */
    public static final String TAG = DebugConsoleFragment.class.getSimpleName();

    /**
     * The constant names are sent as text, and spinner positions follow this declaration order.
     */
    public enum GainMode {
        _1X, _4X, _16X, _60X
    }

    /**
     * Like GainMode, the names are sent as text and spinner positions match ordinals. The LED 2
     * fields depend on RED_BLUE_ALTERNATING, both on screen and in the config command.
     */
    public enum LedMode {
        RED_ONLY, BLUE_ONLY, RED_BLUE_ALTERNATING
    }

    private CheckBox fileLoggingCheckBox;
    private EditText csvFileInput;
    private Button setCsvFileButton;
    /**
     * Container whose children applyCsvFile disables; nothing in this class enables them again, so
     * the lock lasts for the life of this view.
     */
    private LinearLayout configMsgLayout;
    private Spinner againSpinner;
    private EditText atimeInput;
    /**
     * Visible only while the LED mode spinner is on RED_BLUE_ALTERNATING.
     */
    private LinearLayout led2SettingsLayout;
    private Spinner ledModeSpinner;
    private EditText led1DutyCycleInput;
    private EditText led1PeriodInput;
    private EditText led2DutyCycleInput;
    private EditText led2PeriodInput;
    /**
     * Also clicked from code, by the delayed default send in onCreateView and by applyCsvFile.
     */
    private Button sendConfigButton;
    private CheckBox audioLoggingCheckBox;
    private EditText deviceIdInput;
    /**
     * Row n of the red and blue fields takes the pair read after analyze button n, and all eight
     * values go into the calibration message.
     */
    private EditText redLedValue0Input;
    private EditText redLedValue1Input;
    private EditText redLedValue2Input;
    private EditText redLedValue3Input;
    private EditText blueLedValue0Input;
    private EditText blueLedValue1Input;
    private EditText blueLedValue2Input;
    private EditText blueLedValue3Input;
    /**
     * Holds sample rate, buffer size and hysteresis as one comma-separated text, read from and
     * written to shared preferences.
     */
    private EditText audioParamInput;
    private Button analyzeValue0Button;
    private Button analyzeValue1Button;
    private Button analyzeValue2Button;
    private Button analyzeValue3Button;
    private Button sendCalibButton;
    private Button scanDeviceIdButton;
    private Button setAudioParamButton;
    /**
     * -1 means no analyze request is pending. Values 0–3 select the calibration row filled by
     * readAnalyzedValues.
     */
    private int analyzeIndex = -1;

    /**
     * Set in onAttach to the host activity and used for every command and status message.
     */
    private DebugFragmentListener listener;

    /**
     * sendCommand returns the reply text, which readAnalyzedValues checks for null, and signals
     * failure with DeviceException. showStatus carries every error and progress message this
     * fragment reports.
     */
    public interface DebugFragmentListener {
        String sendCommand(String command) throws DeviceException;
        void onCommand(DeviceCommand command, Bundle parameters);
        void showStatus(String status);
        DeviceConnection getConnection();
    }

    /**
     * This recurses into nested groups. Only the children change state; vg itself keeps its
     * enabled state.
     */
    private void setViewGroupEnabled(boolean enabled, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setViewGroupEnabled(enabled, (ViewGroup) child);
            }
        }
    }

    /**
     * Called directly for a new file or for the name output, or else from the Yes button of the
     * overwrite dialog.
     */
    private void applyCsvFile(File file) {
        // The keyboard opened for the CSV name is closed before any command is sent.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(csvFileInput.getWindowToken(), 0);

        // The current config goes out first, then the phone info, then the CSV path. A failed
        // phone-info command is only reported and does not stop the path from being sent.
        sendConfigButton.performClick();
        // performClick runs the config branch of onClick synchronously. If that branch stops on an
        // empty or invalid field, it only shows a status, and the phone info and path are still
        // sent.
        StringBuilder sb = new StringBuilder();
        // Example: DEBUG_PHONE_INFO,<model>,Android OS version <SDK level>; unlike the config and
        // calibration messages, it has no trailing comma.
        sb.append("DEBUG_PHONE_INFO,").append(Build.MODEL).append(",").append("Android OS version ").append(Build.VERSION.SDK_INT);
        try {
            listener.sendCommand(sb.toString());
        } catch (DeviceException e) {
            listener.showStatus(e.getMessage());
        }
        try {
            // The status is shown before the send, so on failure it is followed by the error
            // message.
            listener.showStatus("Setting CSV file: " + file.getName());
            listener.sendCommand("DEBUG_CSV_FILE_PATH," + file.getAbsolutePath());
            // The config controls are locked only after the path command succeeds. If it throws,
            // they stay enabled and the button keeps its colour.
            setViewGroupEnabled(false, configMsgLayout);
            sendConfigButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
        } catch (DeviceException e) {
            listener.showStatus(e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result reaching this fragment goes through the scanner's parser. A result
        // for another request gives null, which ends in the catch below like any parse failure.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        try {
            String message = result.getContents();
            // The ID is taken from the text after the first space, e.g. "label 1234" gives 1234.
            // With no space, indexOf returns -1 and the whole string is parsed. Any failure,
            // including a cancelled scan, is only logged and leaves the field unchanged.
            int index = message.indexOf(" ");
            // Rewriting the field from the parsed int drops leading zeros, so a scan of "ID 0042"
            // shows 42.
            int deviceID = Integer.parseInt(message.substring(index + 1, message.length()));
            deviceIdInput.setText(String.valueOf(deviceID));
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse device ID: " + e);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement DebugFragmentListener. The ClassCastException is
            // rethrown with a message naming that requirement.
            listener = (DebugFragmentListener) activity;
        } catch(ClassCastException e) {
            // The new exception replaces the original one without chaining it as the cause.
            throw new ClassCastException(activity.toString() + " must implement DebugFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The debug directory must exist before a CSV file path inside it is sent. The result of
        // mkdirs() is not checked.
        if (! MainActivity.debugDir.isDirectory())
            MainActivity.debugDir.mkdirs();

        View view = inflater.inflate(R.layout.debug_fragment, container, false);

        csvFileInput = view.findViewById(R.id.etCSVFile);

        setCsvFileButton = view.findViewById(R.id.btnSetCSVFile);
        // Each control below registers this fragment as its listener, and onClick tells them apart
        // by view id.
        setCsvFileButton.setOnClickListener(this);

        configMsgLayout = view.findViewById(R.id.llConfigMsg);

        againSpinner = view.findViewById(R.id.spAGAIN);
        // Built from values(), so position i holds GainMode.values()[i]; setSelection below and
        // the cast in onClick rely on that.
        ArrayAdapter againAdapter = new ArrayAdapter<GainMode>(getActivity(), R.layout.debug_spinner_item, GainMode.values());
        againSpinner.setAdapter(againAdapter);

        atimeInput = view.findViewById(R.id.etATIME);

        led2SettingsLayout = view.findViewById(R.id.llLED2Settings);

        ledModeSpinner = view.findViewById(R.id.spLEDMode);
        // Positions here are LedMode ordinals, which onItemSelected and the default selection
        // below compare against.
        ArrayAdapter ledModeAdapter = new ArrayAdapter<LedMode>(getActivity(), R.layout.debug_spinner_item, LedMode.values());
        ledModeSpinner.setAdapter(ledModeAdapter);
        ledModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Comparing the position with an ordinal only holds while the adapter is built
                // from LedMode.values() in declaration order.
                if (position == LedMode.RED_BLUE_ALTERNATING.ordinal())
                    led2SettingsLayout.setVisibility(View.VISIBLE);
                else
                    led2SettingsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        led1DutyCycleInput = view.findViewById(R.id.etLED1DutyCycle);
        led1PeriodInput = view.findViewById(R.id.etLED1Period);
        led2DutyCycleInput = view.findViewById(R.id.etLED2DutyCycle);
        led2PeriodInput = view.findViewById(R.id.etLED2Period);

        sendConfigButton = view.findViewById(R.id.btnSendConfigMsg);
        sendConfigButton.setOnClickListener(this);

        fileLoggingCheckBox = view.findViewById(R.id.cbFileLogging);
        fileLoggingCheckBox.setOnClickListener(this);

        audioLoggingCheckBox = view.findViewById(R.id.cbAudioLogging);
        audioLoggingCheckBox.setOnClickListener(this);

        deviceIdInput = view.findViewById(R.id.etDeviceID);
        redLedValue0Input = view.findViewById(R.id.etRedLEDValue0);
        redLedValue1Input = view.findViewById(R.id.etRedLEDValue1);
        redLedValue2Input = view.findViewById(R.id.etRedLEDValue2);
        redLedValue3Input = view.findViewById(R.id.etRedLEDValue3);

        blueLedValue0Input = view.findViewById(R.id.etBlueLEDValue0);
        blueLedValue1Input = view.findViewById(R.id.etBlueLEDValue1);
        blueLedValue2Input = view.findViewById(R.id.etBlueLEDValue2);
        blueLedValue3Input = view.findViewById(R.id.etBlueLEDValue3);

        audioParamInput = view.findViewById(R.id.etAudioParam);

        analyzeValue0Button = view.findViewById(R.id.btnAnalyzeValue0);
        analyzeValue0Button.setOnClickListener(this);

        analyzeValue1Button = view.findViewById(R.id.btnAnalyzeValue1);
        analyzeValue1Button.setOnClickListener(this);

        analyzeValue2Button = view.findViewById(R.id.btnAnalyzeValue2);
        analyzeValue2Button.setOnClickListener(this);

        analyzeValue3Button = view.findViewById(R.id.btnAnalyzeValue3);
        analyzeValue3Button.setOnClickListener(this);

        sendCalibButton = view.findViewById(R.id.btnSendCalibMsg);
        sendCalibButton.setOnClickListener(this);

        scanDeviceIdButton = view.findViewById(R.id.btnScanDeviceID);
        scanDeviceIdButton.setOnClickListener(this);

        setAudioParamButton = view.findViewById(R.id.btnSetAudioParam);
        setAudioParamButton.setOnClickListener(this);

        // These defaults are what the delayed send transmits unless edited first; 40.8 is exactly
        // 17 steps of 2.4, so the snap in onClick keeps it.
        againSpinner.setSelection(GainMode._4X.ordinal());
        atimeInput.setText("40.8");
        // The selection listener is already attached, so picking alternating mode here also shows
        // the LED 2 settings.
        ledModeSpinner.setSelection(LedMode.RED_BLUE_ALTERNATING.ordinal());
        led1DutyCycleInput.setText("70");
        led1PeriodInput.setText("500");
        led2DutyCycleInput.setText("70");
        led2PeriodInput.setText("500");

        // The same preferences file and keys are written by the audio-parameter button in onClick.
        final SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE);
        // A missing key reads as -1, so unset parameters show as "-1,-1,-1".
        int sampleRate = sharedPref.getInt("audioSampleRate", -1);
        int bufferSize = sharedPref.getInt("audioBufferSize", -1);
        int hysteresisValue = sharedPref.getInt("audioHysteresisValue", -1);
        audioParamInput.setText(String.format("%d,%d,%d", sampleRate, bufferSize, hysteresisValue));

        // This sends the default config once, half a second after the view is created. It runs
        // through the button's own click handler, so the same checks and message format apply as a
        // manual tap.
        sendConfigButton.postDelayed(new Runnable() {
            public void run() {
                sendConfigButton.performClick();
            }
        }, 500L);

        return view;
    }

    /**
     * Second calibration step; it expects an analyze button to have set analyzeIndex first, and
     * sends its own request for the values.
     */
    public void readAnalyzedValues() {
        try {
            String msg = listener.sendCommand("DEBUG_GET_ANALYZED_VALUES");
            int[] values = new int[2];
            // A null reply becomes a DeviceException, so it reaches the user through the same
            // status message as a failed send.
            if (msg == null)
                throw new DeviceException("Null analyzed values returned");
            // The reply is expected to start with two comma-separated integers: red first, then
            // blue. Any further fields are ignored.
            String[] fields = msg.split(",");
            // A reply such as "1200,850" gives red 1200 and blue 850. Fewer than two fields throws
            // IndexOutOfBoundsException, and non-numeric text or spaces throw
            // NumberFormatException; both are caught below.
            values[0] = Integer.parseInt(fields[0]);
            values[1] = Integer.parseInt(fields[1]);

            // analyzeIndex picks which row gets the red/blue pair. It is reset to -1 only after a
            // row is filled, so a repeated read without a new analyze tap ends in "Invalid
            // analyzed value index". A read that fails earlier keeps the index, so a retry fills
            // the same row.
            switch (analyzeIndex) {
                case 0:
                    redLedValue0Input.setText(String.valueOf(values[0]));
                    blueLedValue0Input.setText(String.valueOf(values[1]));
                    break;
                case 1:
                    redLedValue1Input.setText(String.valueOf(values[0]));
                    blueLedValue1Input.setText(String.valueOf(values[1]));
                    break;
                case 2:
                    redLedValue2Input.setText(String.valueOf(values[0]));
                    blueLedValue2Input.setText(String.valueOf(values[1]));
                    break;
                case 3:
                    redLedValue3Input.setText(String.valueOf(values[0]));
                    blueLedValue3Input.setText(String.valueOf(values[1]));
                    break;
                default:
                    // The index is still -1 here, so the pair just read is dropped.
                    throw new DeviceException("Invalid analyzed value index");
            }
            analyzeIndex = -1;
        } catch (DeviceException | NumberFormatException | IndexOutOfBoundsException e) {
            listener.showStatus(e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Buttons 0–3 map to A1C blank, A1C reacted, glucose blank and glucose reacted. Only
            // the row index differs; the strip command is the same each time.
            case R.id.btnAnalyzeValue0:
                // The index is set before the send, so it stays set even if the send fails, and a
                // later readAnalyzedValues still fills this row.
                analyzeIndex = 0;
                listener.showStatus("Analyzing A1C BLANK");
                try {
                    listener.sendCommand("DEBUG_ANALYZE_STRIP");
                } catch (DeviceException e) {
                    listener.showStatus(e.getMessage());
                }
                break;
            case R.id.btnAnalyzeValue1:
                analyzeIndex = 1;
                listener.showStatus("Analyzing A1C REACTED");
                try {
                    listener.sendCommand("DEBUG_ANALYZE_STRIP");
                } catch (DeviceException e) {
                    listener.showStatus(e.getMessage());
                }
                break;
            case R.id.btnAnalyzeValue2:
                analyzeIndex = 2;
                listener.showStatus("Analyzing GLUCOSE BLANK");
                try {
                    listener.sendCommand("DEBUG_ANALYZE_STRIP");
                } catch (DeviceException e) {
                    listener.showStatus(e.getMessage());
                }
                break;
            case R.id.btnAnalyzeValue3:
                analyzeIndex = 3;
                listener.showStatus("Analyzing GLUCOSE REACTED");
                try {
                    listener.sendCommand("DEBUG_ANALYZE_STRIP");
                } catch (DeviceException e) {
                    listener.showStatus(e.getMessage());
                }
                break;
            // The braces give each message case its own sb; a return on missing input leaves the
            // half-built message unsent.
            case R.id.btnSendCalibMsg: {
                StringBuilder sb = new StringBuilder();
                sb.append("DEBUG_CALIB_MSG,");

                String deviceID = deviceIdInput.getText().toString();
                // TextView.length() is the text length, so this is the same as checking that
                // deviceID is empty.
                if (deviceIdInput.length() == 0) {
                    listener.showStatus("Enter Device ID");
                    return;
                }
                sb.append(deviceID).append(',');
                // All eight values must be non-empty before anything is sent. They are passed on
                // as typed, without parsing.
                if (redLedValue0Input.length() == 0 || blueLedValue0Input.length() == 0 ||
                    redLedValue1Input.length() == 0 || blueLedValue1Input.length() == 0 ||
                    redLedValue2Input.length() == 0 || blueLedValue2Input.length() == 0 ||
                    redLedValue3Input.length() == 0 || blueLedValue3Input.length() ==0 ) {
                    listener.showStatus("Enter all calibration values");
                    return;
                }

                // The order is device ID, red 0–3, then blue 0–3, each followed by a comma, e.g.
                // "DEBUG_CALIB_MSG,id,r0,r1,r2,r3,b0,b1,b2,b3,".
                sb.append(redLedValue0Input.getText().toString()).append(',');
                sb.append(redLedValue1Input.getText().toString()).append(',');
                sb.append(redLedValue2Input.getText().toString()).append(',');
                sb.append(redLedValue3Input.getText().toString()).append(',');
                sb.append(blueLedValue0Input.getText().toString()).append(',');
                sb.append(blueLedValue1Input.getText().toString()).append(',');
                sb.append(blueLedValue2Input.getText().toString()).append(',');
                sb.append(blueLedValue3Input.getText().toString()).append(',');

                // The status and the keyboard hiding come after the send, so on failure only the
                // error message shows and the keyboard stays open.
                try {
                    listener.sendCommand(sb.toString());
                    listener.showStatus("Sending CALIB_MSG");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(sendCalibButton.getWindowToken(), 0);
                } catch (DeviceException e) {
                    listener.showStatus(e.getMessage());
                }
                break;
            }
            case R.id.btnSendConfigMsg: {
                StringBuilder sb = new StringBuilder();
                // With the defaults from onCreateView the message becomes
                // DEBUG_CONFIG_MSG,_4X,40.8,RED_BLUE_ALTERNATING,70,500,70,500, and in a
                // single-LED mode the last two values are absent.
                sb.append("DEBUG_CONFIG_MSG,");

                // The enum's name() is sent, e.g. "_4X". This cast relies on the adapter holding
                // GainMode values.
                sb.append(((GainMode) againSpinner.getSelectedItem()).name());
                sb.append(',');

                String atimeStr = atimeInput.getText().toString();
                // The gain is already in sb, but sb is dropped on any early return, so no partial
                // message is sent.
                if (atimeStr.length() == 0) {
                    listener.showStatus("Enter ATIME");
                    return;
                }

                // Snap ATIME to the nearest multiple of 2.4 and show the adjusted value
                double atime;
                try {
                    atime = Double.parseDouble(atimeStr);
                } catch (NumberFormatException e) {
                    // Text that is not a number, e.g. 40,8, ends here with the field left as
                    // typed.
                    listener.showStatus("Enter ATIME");
                    return;
                }
                // Rounding is applied to 256 minus the step count, so an exact half step rounds
                // down rather than up. For example, 41 / 2.4 ≈ 17.08 and 256 − 17.08 = 238.92,
                // which rounds to 239. That gives 17 steps, or about 40.8 once multiplied back,
                // give or take floating-point error. The result is not limited to any range.
                atime = 256 - Math.round(256 - atime / 2.4);
                atime *= 2.4;
                // atime + "" uses Double.toString, so a whole result still shows a decimal (20
                // steps show as 48.0), and floating-point error can add trailing digits.
                atimeInput.setText(atime +"");

                // The command takes the text back from the field rather than formatting atime
                // again, so the value sent is the same snapped value the user now sees.
                sb.append(atimeInput.getText().toString());
                sb.append(',');

                // Like the gain cast, this relies on the spinner adapter holding LedMode values.
                sb.append(((LedMode) ledModeSpinner.getSelectedItem()).name());
                sb.append(',');

                String led1DutyCycle = led1DutyCycleInput.getText().toString();
                String led1Period = led1PeriodInput.getText().toString();
                // Duty cycle and period go out as typed; only emptiness is checked, not number
                // format or range.
                if (led1DutyCycle.length() == 0 || led1Period.length() == 0) {
                    listener.showStatus("Enter LED 1 duty cycle and period");
                    return;
                }

                sb.append(led1DutyCycle).append(',').append(led1Period).append(',');

                // The LED 2 fields are appended only in alternating mode, so the number of fields
                // in the message depends on the mode. Like every field, each one is followed by a
                // comma, so the message ends in a trailing comma.
                if (ledModeSpinner.getSelectedItem() == LedMode.RED_BLUE_ALTERNATING) {
                    String led2DutyCycle = led2DutyCycleInput.getText().toString();
                    String led2Period = led2PeriodInput.getText().toString();
                    // This check runs only in alternating mode, so empty LED 2 fields do not block
                    // a single-LED config.
                    if (led2DutyCycle.length() == 0 || led2Period.length() == 0) {
                        listener.showStatus("Enter LED 2 duty cycle and period");
                        return;
                    }
                    sb.append(led2DutyCycle).append(',').append(led2Period).append(',');
                }

                try {
                    listener.sendCommand(sb.toString());
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(sendConfigButton.getWindowToken(), 0);
                } catch (DeviceException e) {
                    listener.showStatus(e.getMessage());
                }
                break;
            }
            case R.id.cbFileLogging: {
                // A CheckBox toggles before its click listener runs, so isChecked() already
                // reflects the new state.
                int fileLogging = fileLoggingCheckBox.isChecked() ? 1 : 0;
                // The message is DEBUG_FILE_LOGGING,1 when checked and DEBUG_FILE_LOGGING,0 when
                // cleared; the box keeps its new state even when the send fails.
                try {
                    listener.sendCommand("DEBUG_FILE_LOGGING," + fileLogging);
                } catch (DeviceException e) {
                    listener.showStatus(e.getMessage());
                }
                break;
            }
            case R.id.cbAudioLogging: {
                // Same scheme as file logging, sent as DEBUG_AUDIO_LOGGING.
                int audioLogging = audioLoggingCheckBox.isChecked() ? 1 : 0;
                try {
                    listener.sendCommand("DEBUG_AUDIO_LOGGING," + audioLogging);
                } catch (DeviceException e) {
                    listener.showStatus(e.getMessage());
                }
                break;
            }
            case R.id.btnScanDeviceID:
                // Starts the barcode scanner with the host activity.
                new IntentIntegrator(getActivity()).initiateScan();
                break;
            case R.id.btnSetCSVFile: {
                // The typed name always gets .csv appended, so entering out.csv gives out.csv.csv
                // in the debug directory.
                String filename = csvFileInput.getText().toString();
                // An empty name falls back to "output". Writing "output.csv" over an existing file
                // is never confirmed; any other existing name asks first.
                if (filename.isEmpty())
                    filename = "output";
                // The File only names the path; nothing here creates or writes it, and the path
                // itself is what applyCsvFile sends.
                final File file = new File(MainActivity.debugDir, filename + ".csv");
                if (file.exists() && ! filename.equals("output")) {
                    // A new dialog is built on each tap; applyCsvFile waits for Yes, while No only
                    // dismisses.
                    final Dialog dialog = new Dialog(getActivity(), R.style.AinaDialog);
                    View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.aina_dialog, null);
                    Button no = dialogLayout.findViewById(R.id.btnDialogCancel);
                    Button yes = dialogLayout.findViewById(R.id.btnDialogAction);
                    ((TextView) dialogLayout.findViewById(R.id.tvDialogTitle)).setText("Overwrite warning");
                    ((TextView) dialogLayout.findViewById(R.id.tvDialogMessage)).setText("Are you sure you would like to overwrite existing file?");
                    no.setText(R.string.dialog_button_no);
                    no.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    yes.setText(R.string.dialog_button_yes);
                    yes.setVisibility(View.VISIBLE);
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            // applyCsvFile runs before dismiss, so the config and path commands go
                            // out while the dialog is still on screen.
                            applyCsvFile(file);
                            dialog.dismiss();
                        }
                    });
                    dialog.setContentView(dialogLayout);
                    // The dialog cannot be dismissed by back or an outside touch, so only Yes or
                    // No closes it.
                    dialog.setCancelable(false);
                    dialog.show();
                } else
                    applyCsvFile(file);
                break;
            }
            case R.id.btnSetAudioParam: {
                try {
                    // split drops trailing empty strings, so "1,2," gives two fields and is
                    // rejected, while "1,,3" gives three and then fails in parseInt.
                    String[] fields = audioParamInput.getText().toString().split(",");
                    // Exactly three comma-separated fields are required. The text is not trimmed,
                    // so a space next to a comma makes parseInt fail and shows the invalid-values
                    // message.
                    if (fields.length == 3) {
                        try {
                            // Only the preferences change here; no command is sent to the device.
                            SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE).edit();
                            editor.putInt("audioSampleRate", Integer.parseInt(fields[0]));
                            editor.putInt("audioBufferSize", Integer.parseInt(fields[1]));
                            editor.putInt("audioHysteresisValue", Integer.parseInt(fields[2]));
                            // apply() writes asynchronously. The new values are shown from the
                            // input field, not reread from the preferences.
                            editor.apply();
                            listener.showStatus("Audio params updated");
                        } catch (NumberFormatException e) {
                            // Reached when any field is not an int, e.g. "44100,1024,x"; apply is
                            // never reached then, so none of the three values is stored.
                            listener.showStatus("Invalid audio param values");
                        }
                    } else
                        listener.showStatus("Invalid audio param values");
                } catch (NullPointerException e) {
                    listener.showStatus("Failed to set the audio param values");
                }
                break;
            }
            default:
                break;
        }
    }

}
