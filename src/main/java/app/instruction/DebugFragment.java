/*
 * Maintenance screen that turns button presses into device commands, sent through the host's
 * DebugConsoleFragment.DebugFragmentListener, which also supplies the current DeviceConnection and
 * a status line. When the view is created, and in refreshDeviceInfo, it reads the connection to
 * show the device number, or an error dialog when there is none. The four test buttons, factory
 * reset and the Device id button disable all buttons when pressed. The Device id dialog sends
 * UPDATE_DEVICE_ID and then finishes the screen, and two other buttons switch to the calibration
 * and parameter screens.
 */
package app.instruction;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.browep.customfonts.view.FontableButton;
import com.alveren.aina.MainActivity;
import com.alveren.aina.production.R;
import connection.DeviceConnection;
import fragment.BaseFragment;
import device.protocol.DeviceCommand;
import device.protocol.DeviceCommand.CommandCode;
import device.protocol.DeviceCommand.MaintenanceAction;
import device.protocol.MotorCommand;

/**
 * Maintenance screen. The host must implement DebugConsoleFragment.DebugFragmentListener, which supplies the
 * connection, accepts commands and shows a status line.
 */
public class DebugFragment extends BaseFragment implements OnClickListener {
    /**
     * Passed to finishFragment after a device id update.
     */
    public static final String TAG = DebugFragment.class.getSimpleName();

    /**
     * Host activity, set in onAttach; commands, the connection and status text all go through it.
     */
    private DebugConsoleFragment.DebugFragmentListener listener;
    
    /**
     * Last connection read from the listener, or null when none exists. It is re-read in
     * onCreateView, in refreshDeviceInfo and when the Device id dialog opens.
     */
    private DeviceConnection deviceInfo;
    
    private FontableButton deviceIdButton;
    private FontableButton debugTest1Button;
    private FontableButton debugTest2Button;
    private FontableButton debugTest3Button;
    private FontableButton debugTest4Button;
    private FontableButton calibrationModeButton;
    private FontableButton factoryResetButton;
    private FontableButton setParametersButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws at attach time if the activity does not implement the listener, so later listener
        // calls need no null checks.
        try {
            listener = (DebugConsoleFragment.DebugFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DebugFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.a1c_automated_debug_fragment, container, false);

        debugTest1Button = view.findViewById(R.id.btnDebugTest1);
        debugTest2Button = view.findViewById(R.id.btnDebugTest2);
        debugTest3Button = view.findViewById(R.id.btnDebugTest3);
        debugTest4Button = view.findViewById(R.id.btnDebugTest4);
        deviceIdButton = view.findViewById(R.id.btnUpdateDeviceID);
        calibrationModeButton = view.findViewById(R.id.btnCalibrationMode);
        factoryResetButton = view.findViewById(R.id.btnFactoryReset);
        setParametersButton = view.findViewById(R.id.btnSetParameters);
        
        getActivity()
                .getApplicationContext()
                .getSharedPreferences("Aina", Context.MODE_PRIVATE);
        
        // Fragment lifecycle runs onAttach before onCreateView, so listener is already set here.
        deviceInfo = listener.getConnection();
        
        // Defaults to 0 so the button still shows a number when there is no connection.
        String deviceId = "0";
        if (deviceInfo == null) {
            // getClass() == matches MainActivity itself only, not a subclass; any other host gets
            // no error dialog.
            if (getActivity().getClass() == MainActivity.class) {
                ((MainActivity) getActivity()).showErrorDialog(MainActivity.ErrorType.ERROR_A1C_AUTOMATED_NOT_CONNECTED);
            }
            this.setButtonsEnabled(true);
        } else {
            deviceId = String.valueOf(deviceInfo.getDeviceNumber());
        }
        // Example: a connection reporting device number 1207 gives the text "Device id: 1207".
        deviceIdButton.setText("Device id: " + deviceId);

        debugTest1Button.setOnClickListener(this);
        debugTest2Button.setOnClickListener(this);
        debugTest3Button.setOnClickListener(this);
        debugTest4Button.setOnClickListener(this);
        deviceIdButton.setOnClickListener(this);
        calibrationModeButton.setOnClickListener(this);
        factoryResetButton.setOnClickListener(this);
        setParametersButton.setOnClickListener(this);
        
        return view;
    }

    /**
     * Toggles all eight buttons together; the actions below use it to block further presses while
     * one is in progress.
     */
    public void setButtonsEnabled(boolean enabled){
        debugTest1Button.setEnabled(enabled);
        debugTest2Button.setEnabled(enabled);
        debugTest3Button.setEnabled(enabled);
        debugTest4Button.setEnabled(enabled);
        deviceIdButton.setEnabled(enabled);
        calibrationModeButton.setEnabled(enabled);
        factoryResetButton.setEnabled(enabled);
        setParametersButton.setEnabled(enabled);
    }

    /**
     * Re-reads the connection from the host. With a connection, it updates the device id text and
     * writes the firmware and protocol versions to the status line. Without one, it shows the same
     * error as onCreateView and leaves the device id text as it was.
     */
    public void refreshDeviceInfo () {
    	this.deviceInfo = listener.getConnection();
    	if (this.deviceInfo == null) {
            if (getActivity().getClass() == MainActivity.class) {
                ((MainActivity) getActivity()).showErrorDialog(MainActivity.ErrorType.ERROR_A1C_AUTOMATED_NOT_CONNECTED);
            }
            this.setButtonsEnabled(true);
    	} else {
    		String deviceId = String.valueOf(deviceInfo.getDeviceNumber());
    		this.deviceIdButton.setText("Device id: " + deviceId);
    		listener.showStatus("Aina2 Firmware v" + this.deviceInfo.getFirmwareVersion() + ", Protocol v" + this.deviceInfo.getProtocolVersion());
    	}
    }
    
    @Override
    public void onClick(View v) {
    	
        switch(v.getId()) {
        // Opens the calibration sequence at its first motor; the cast requires the host to be
        // MainActivity.
        case R.id.btnCalibrationMode:{
			((MainActivity) getActivity()).switchFragment(CalibrationFragment.newInstance(MotorCommand.Motor.MOTOR_1), CalibrationFragment.TAG);

            break;
        }

        case R.id.btnSetParameters:{
			((MainActivity) getActivity()).switchFragment(SetParameterFragment.newInstance(), SetParameterFragment.TAG);
        	}
            break;
            
        // The four test buttons differ only in the MaintenanceAction id sent under
        // a1c_automated_debug_routine. Buttons are disabled first and nothing in this method
        // enables them again. The status line is cleared after the command has been handed over.
        case R.id.btnDebugTest1:{
            setButtonsEnabled(false);
            DeviceCommand command = new DeviceCommand(CommandCode.SEND_DEBUG_COMMAND);

            Bundle parameters = new Bundle(1);
            parameters.putSerializable("a1c_automated_debug_routine", MaintenanceAction.RESET_WITHOUT_TIP_DISPOSAL.getId());
            listener.onCommand(command, parameters);
            listener.showStatus("");
            break;
        }
        case R.id.btnDebugTest2:{
        	
            setButtonsEnabled(false);
        	
            DeviceCommand command = new DeviceCommand(CommandCode.SEND_DEBUG_COMMAND);

            Bundle parameters = new Bundle(1);
            parameters.putSerializable("a1c_automated_debug_routine", MaintenanceAction.RESET_WITH_TIP_DISPOSAL.getId());
            listener.onCommand(command, parameters);
            listener.showStatus("");
            break;
        }
                    
        case R.id.btnDebugTest3:{
            setButtonsEnabled(false);
            DeviceCommand command = new DeviceCommand(CommandCode.SEND_DEBUG_COMMAND);
            
            Bundle parameters = new Bundle(1);
            parameters.putSerializable("a1c_automated_debug_routine", MaintenanceAction.RUN_SHORT_TEST.getId());
            listener.onCommand(command, parameters);
            listener.showStatus("");
            break;
        }
        case R.id.btnDebugTest4:{
            
            setButtonsEnabled(false);
            DeviceCommand command = new DeviceCommand(CommandCode.SEND_DEBUG_COMMAND);
            
            Bundle parameters = new Bundle(1);
            parameters.putSerializable("a1c_automated_debug_routine", MaintenanceAction.RUN_STANDARD_TEST.getId());
            listener.onCommand(command, parameters);
            listener.showStatus("");
            break;
        }

        // Buttons stay disabled while the confirmation is open. Cancel enables them again, while
        // OK sends FACTORY_RESET and leaves them disabled.
        case R.id.btnFactoryReset:{

            setButtonsEnabled(false);
            
            final Dialog confirmFactoryResetDialog = new Dialog(getActivity(), R.style.AinaDialog);
            View factoryResetView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.aina_dialog, null);
            
            ((TextView) factoryResetView.findViewById(R.id.tvDialogTitle)).setText(R.string.a1c_automated_reset_system_dialog_title);
            ((TextView) factoryResetView.findViewById(R.id.tvDialogMessage)).setText(R.string.a1c_automated_reset_system_dialog_message);

            Button dialogCancelButton = factoryResetView.findViewById(R.id.btnDialogCancel);
            dialogCancelButton.setText(R.string.dialog_button_cancel);
            dialogCancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmFactoryResetDialog.dismiss();
            		setButtonsEnabled(true);
                }
            });

            Button dialogConfirmButton = factoryResetView.findViewById(R.id.btnDialogAction);
            dialogConfirmButton.setText(R.string.dialog_button_ok);
            dialogConfirmButton.setVisibility(View.VISIBLE);
            dialogConfirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceCommand command = new DeviceCommand(CommandCode.SEND_DEBUG_COMMAND);
            		Bundle parameters = new Bundle(1);
            		parameters.putSerializable("a1c_automated_debug_routine", MaintenanceAction.FACTORY_RESET.getId());
            		listener.onCommand(command, parameters);
                    confirmFactoryResetDialog.dismiss();
                }
            });

            confirmFactoryResetDialog.setContentView(factoryResetView);
            // Not cancelable, so only its two buttons can close it; Cancel is the only path that
            // re-enables the buttons.
            confirmFactoryResetDialog.setCancelable(false);
            confirmFactoryResetDialog.show();
            break;
        }
                   
        // Opens an input dialog prefilled with the current device number. On confirm it sends
        // UPDATE_DEVICE_ID and finishes this screen.
        case R.id.btnUpdateDeviceID: {

            setButtonsEnabled(false);
            
            // A dialog box for entering the new device id
            
            final Dialog dialog = new Dialog(getActivity(), R.style.AinaDialog);
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.aina_dialog, null);
            final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            final EditText codeInput = dialogView.findViewById(R.id.etCode);
            
            // The connection is read again here so that the prefilled number is current.
            deviceInfo = listener.getConnection();
            
            // Without a connection, the error is shown and the buttons are re-enabled, but the
            // dialog below is still built and shown, with no prefilled number and no length
            // filter.
            if (deviceInfo == null) {
                if (getActivity().getClass() == MainActivity.class) {
                    ((MainActivity) getActivity()).showErrorDialog(MainActivity.ErrorType.ERROR_A1C_AUTOMATED_NOT_CONNECTED);
                }
                this.setButtonsEnabled(true);
            } else {
                String deviceId = String.valueOf(deviceInfo.getDeviceNumber());
                // At most five characters can be typed, so the value parsed on confirm stays far
                // inside the int range.
                codeInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
                codeInput.setText(deviceId);		//this has to be after the length filter
            }

            Button dialogCancelButton = dialogView.findViewById(R.id.btnDialogCancel);
            Button dialogConfirmButton = dialogView.findViewById(R.id.btnDialogAction);
            ((TextView)dialogView.findViewById(R.id.tvDialogTitle)).setText(R.string.dialog_a1c_automated_calibration_update_device_id_title);
            ((TextView)dialogView.findViewById(R.id.tvDialogMessage)).setText(R.string.dialog_a1c_automated_calibration_update_device_id_message);
            codeInput.setVisibility(View.VISIBLE);
            dialogCancelButton.setText(R.string.dialog_button_cancel);
            dialogCancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel hides the keyboard, closes the dialog and re-enables the buttons
                    // without sending anything.
                    inputMethodManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                    dialog.dismiss();
            		setButtonsEnabled(true);
                }
            });

            dialogConfirmButton.setText(R.string.dialog_button_confirm);
            dialogConfirmButton.setVisibility(View.VISIBLE);
            dialogConfirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceCommand command = new DeviceCommand(CommandCode.UPDATE_DEVICE_ID);
            
                    Bundle parameters = new Bundle(2);
                    
                    // Empty or non-numeric text is rejected and the dialog stays open. For
                    // example, "00042" gives 42, which is then both sent and displayed.
                    int deviceID;
                    try {
                        deviceID = Integer.parseInt(codeInput.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    parameters.putSerializable("device_id", deviceID);
                    // The button text is updated from the entered value right after the command is
                    // handed over, without waiting for the device to confirm it.
                    listener.onCommand(command, parameters);
                    
                    inputMethodManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                    deviceIdButton.setText("Device id: " + deviceID);
                
                    dialog.dismiss();
                    
            		// The confirm path ends by finishing the whole screen through finishFragment;
            		// the host must be MainActivity for this cast.
            		final MainActivity activity = ((MainActivity) getActivity());
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.a1c_automated_calibration_success_message), Toast.LENGTH_SHORT).show();
                    activity.finishFragment(TAG, "");
                    
            		setButtonsEnabled(true);
                }
            });

            dialog.setContentView(dialogView);
            dialog.setCancelable(false);
            dialog.show();
            codeInput.requestFocus();
            // Selection is set after the text so that the cursor lands at the end of the prefilled
            // number.
            codeInput.setSelection(codeInput.getText().length()); // put the cursor at the end of the current text
            
            // Show the keyboard after a short delay
            codeInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 100 ms after the dialog is shown; SHOW_IMPLICIT makes this a request
                    // that the input method may decline.
                    inputMethodManager.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);                        
                }
            }, 100);
            break;
        }
            
        }
        
    }
    
}
