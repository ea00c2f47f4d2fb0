/*
 * Drives a step-by-step calibration of one motor at a time, chaining MOTOR_1, MOTOR_2 and MOTOR_3
 * by replacing itself with a new instance for the next motor. Each button press becomes a
 * DeviceCommand or MotorCommand, with an optional Bundle of parameters, and is handed to the
 * hosting activity through CalibrationListener.onCommand; the fragment never talks to the device
 * itself. The host reports back by calling showSteps to display a position and advanceCalibration
 * to move on. MOTOR_2 has an extra jig stage, tracked by the skipped and jigPending flags, which
 * decide what advanceCalibration does for that motor.
 */
package app.instruction;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.browep.customfonts.view.FontableButton;
import com.github.browep.customfonts.view.FontableTextView;
import com.alveren.aina.MainActivity;
import com.alveren.aina.production.R;
import fragment.BaseFragment;
import device.protocol.DeviceCommand;
import device.protocol.DeviceCommand.CommandCode;
import device.protocol.DeviceCommand.HomeDirection;
import device.protocol.DeviceCommand.MaintenanceAction;
import device.protocol.MotorCommand;
import device.protocol.MotorCommand.Motor;

/**
 * Single action fragment to calibrate a motor in the a1c analyzer
 */
public class CalibrationFragment extends BaseFragment implements OnClickListener {
    /**
     * Passed as the tag to MainActivity.switchFragment and finishFragment for every motor, so all
     * instances in the chain share one tag.
     */
    public static final String TAG = CalibrationFragment.class.getSimpleName();

    /**
     * Motor being calibrated, read from the arguments in onCreateView; it is null until then, and
     * every click handler and advanceCalibration compares it.
     */
    private MotorCommand.Motor motorType;

    private FontableTextView stepsText;
    private FontableButton increaseOneButton;
    private FontableButton decreaseOneButton;
    private FontableButton increaseTenButton;
    private FontableButton decreaseTenButton;
    private FontableButton increaseFiftyButton;
    private FontableButton decreaseFiftyButton;
    private FontableButton saveButton;
    private FontableButton skipButton;
    private FontableButton startButton;
    
    /**
     * Set when Skip is pressed on MOTOR_2, so that the jig dialog's OK opens MOTOR_3 directly
     * instead of sending SAVE_CALIBRATION. Each new instance starts with it false.
     */
    private boolean skipped = false;
    /**
     * True after HANDLE_JIG has been sent for MOTOR_2, by Save or Skip, until the jig dialog is
     * answered. While it is true, advanceCalibration shows that dialog instead of moving to
     * MOTOR_3.
     */
    private boolean jigPending = false;
    
    /**
     * Host activity, set in onAttach; every command this fragment produces goes through it.
     */
    private CalibrationListener listener;

    /**
     * The parameters Bundle is null for SAVE_CALIBRATION and START_CALIBRATION, and otherwise
     * carries steps and motor_direction, motor_type, or a1c_automated_debug_routine.
     */
    public interface CalibrationListener {
        /**
         * Called when the calibration fragment issues a command
         */
        public void onCommand(DeviceCommand command, Bundle parameters);
    }
    
    /**
     * The motor enum is stored under motor_type so that it is kept with the fragment's arguments,
     * and onCreateView reads it back under the same key. The Bundle is sized for 2 entries but
     * holds this one.
     */
    public static BaseFragment newInstance(MotorCommand.Motor motorType) {
        BaseFragment fragment = new CalibrationFragment();
        
        Bundle args = new Bundle(2);
        args.putSerializable("motor_type", motorType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time if the activity cannot receive commands, rather than on the first
        // click.
        try {
            listener = (CalibrationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentDoneListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the arguments set by newInstance; without them getArguments() returns null and
        // this line throws.
        motorType = (MotorCommand.Motor) getArguments().getSerializable("motor_type");

        View view = inflater.inflate(R.layout.a1c_automated_calibration_fragment, container, false);

        stepsText = view.findViewById(R.id.tvCurrentSteps);
        // The step display starts at 0 until the host calls showSteps.
        stepsText.setText(String.format(getString(R.string.a1c_automated_calibration_steps_desc), 0));

        FontableTextView motorDescText = view.findViewById(R.id.tvMotorDesc);
        motorDescText.setText(String.format(getString(R.string.a1c_automated_calibration_motor_desc), motorType.getDescription()));

        // All buttons share this fragment as their click listener, and onClick dispatches by view
        // id.
        saveButton = view.findViewById(R.id.btnSaveCalibration);
        saveButton.setOnClickListener(this);
        skipButton = view.findViewById(R.id.btnSkip);
        skipButton.setOnClickListener(this);
        startButton = view.findViewById(R.id.btnStartCalibration);
        startButton.setOnClickListener(this);

        increaseOneButton = view.findViewById(R.id.btnIncrease1);
        increaseOneButton.setOnClickListener(this);
        decreaseOneButton = view.findViewById(R.id.btnDecrease1);
        decreaseOneButton.setOnClickListener(this);
        increaseTenButton = view.findViewById(R.id.btnIncrease10);
        increaseTenButton.setOnClickListener(this);
        decreaseTenButton = view.findViewById(R.id.btnDecrease10);
        decreaseTenButton.setOnClickListener(this);
        increaseFiftyButton = view.findViewById(R.id.btnIncrease50);
        increaseFiftyButton.setOnClickListener(this);
        decreaseFiftyButton = view.findViewById(R.id.btnDecrease50);
        decreaseFiftyButton.setOnClickListener(this);
        return view;
    }

    /**
     * Unlocks the six step buttons and Save once START_CALIBRATION has been sent; Skip and Start
     * are not touched here.
     */
    public void enableButtons() {
        increaseOneButton.setEnabled(true);
        decreaseOneButton.setEnabled(true);
        increaseTenButton.setEnabled(true);
        decreaseTenButton.setEnabled(true);
        increaseFiftyButton.setEnabled(true);
        decreaseFiftyButton.setEnabled(true);

        saveButton.setEnabled(true);
    }

    /**
     * Moves the chain on after the current motor: MOTOR_1 goes to MOTOR_2; MOTOR_2 goes to the jig
     * dialog or to MOTOR_3, depending on jigPending; any other motor ends the sequence with a
     * success toast and finishFragment. It is called by Skip in onClick and is public. The
     * activity must be a MainActivity or the cast throws.
     */
    public void advanceCalibration () {
        final MainActivity activity = ((MainActivity) this.getActivity());
        MotorCommand.Motor nextMotor;
        
        // Example: pressing Skip on a MOTOR_1 fragment lands here, and the fragment is replaced by
        // a fresh MOTOR_2 instance with both flags false.
        if (this.motorType.equals(Motor.MOTOR_1)) {
            nextMotor = Motor.MOTOR_2;
            activity.switchFragment(newInstance(nextMotor), TAG);
        } else if (this.motorType.equals(Motor.MOTOR_2) && jigPending){
            // Ask the user to remove the jig before continuing
            final Dialog dialog = new Dialog(getContext(), R.style.AinaDialog);
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.aina_dialog, null);
            ((TextView)dialogView.findViewById(R.id.tvDialogTitle)).setText(R.string.remove_jig_dialog_title);
            ((TextView)dialogView.findViewById(R.id.tvDialogMessage)).setText(R.string.remove_jig_dialog_message);
            Button dialogCancelButton = dialogView.findViewById(R.id.btnDialogCancel);
            dialogCancelButton.setText(R.string.dialog_button_cancel);
            dialogCancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Cancel only clears the flag and closes the dialog. Nothing advances, so the
                	// screen stays on MOTOR_2 until advanceCalibration is called again, and that
                	// call then takes the no-jig branch to MOTOR_3.
                	jigPending = false;
                    dialog.dismiss();
                }
            });

            Button dialogConfirmButton = dialogView.findViewById(R.id.btnDialogAction);
            dialogConfirmButton.setText(R.string.dialog_button_ok);
            dialogConfirmButton.setVisibility(View.VISIBLE);
            dialogConfirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Cleared before the save is sent, so a later advanceCalibration call for this
                	// motor moves to MOTOR_3 instead of reopening this dialog.
                	jigPending = false;
                    dialog.dismiss();
                    // If Save started the jig stage, the MOTOR_2 calibration is saved only now,
                    // after the user confirms, and nothing here advances the screen. After Skip,
                    // nothing is saved and MOTOR_3 opens directly.
                    if (!skipped){
                    	MotorCommand command = new MotorCommand(CommandCode.SAVE_CALIBRATION, motorType);
                    	listener.onCommand(command, null);  
                    } else {
                    	activity.switchFragment(newInstance(Motor.MOTOR_3), TAG);
                    }
                }
            });

            dialog.setContentView(dialogView);
            // Not cancelable, so Back or an outside tap cannot close it with jigPending still set.
            dialog.setCancelable(false);
            dialog.show();
        	// Returns with the fragment still on MOTOR_2; the dialog buttons decide what happens
        	// next.
        	return;
        } else if (this.motorType.equals(Motor.MOTOR_2) && !jigPending) {
            nextMotor = Motor.MOTOR_3;
            activity.switchFragment(newInstance(nextMotor), TAG);
        } else {
    		// Reached for MOTOR_3, or for any motor other than MOTOR_1 and MOTOR_2, which ends the
    		// whole sequence.
    		Toast.makeText(this.getActivity().getApplicationContext(), getString(R.string.a1c_automated_calibration_success_message), Toast.LENGTH_SHORT).show();
    		activity.finishFragment(TAG, "");
        }
	}

    /**
     * The fragment does not add up step presses itself, so the display changes only when the host
     * calls this.
     */
    public void showSteps (int steps) {
        stepsText.setText(String.format(getString(R.string.a1c_automated_calibration_steps_desc), steps));
    }

    @Override
    public void onClick(View v) {
        DeviceCommand command;
        Bundle parameters;
        // Ids not listed below are ignored.
        switch(v.getId()) {
            case R.id.btnSkip:
                // On MOTOR_2, Skip still starts the jig stage: HANDLE_JIG is sent and both flags
                // are set. The later jig dialog then jumps to MOTOR_3 without saving.
                if (motorType.equals(Motor.MOTOR_2)){
                	skipped = true;
                	jigPending = true;
                    command = new DeviceCommand(CommandCode.HANDLE_JIG);
                    parameters = new Bundle(1);
                    // Here motor_type carries motorType.getId(), not the enum that the fragment
                    // arguments store under the same key.
                    parameters.putSerializable("motor_type", motorType.getId());
            		listener.onCommand(command, parameters);
                	// Save and Skip are locked so the jig stage cannot be started twice; the step
                	// buttons stay enabled.
                	saveButton.setEnabled(false);
                	skipButton.setEnabled(false);
                    // Breaks without advancing; moving on waits for advanceCalibration to be
                    // called.
                    break;
                } else if (motorType.equals(Motor.MOTOR_3)) {
            		command = new DeviceCommand(CommandCode.SEND_DEBUG_COMMAND);
            	
            		parameters = new Bundle(1);
            		parameters.putSerializable("a1c_automated_debug_routine", MaintenanceAction.CANCEL_CALIBRATION.getId());
            		listener.onCommand(command, parameters);
                }
            	// Reached only for MOTOR_1, which advances to MOTOR_2, and for MOTOR_3 and other
            	// motors, which finish; MOTOR_2 broke out above.
            	advanceCalibration();
                break;
            // Increase buttons move AWAY_FROM_HOME and decrease buttons move TOWARDS_HOME, by 1,
            // 10 or 50 steps. For example, Decrease 10 sends UPDATE_CALIBRATION for this motor
            // with steps=10 and the TOWARDS_HOME id.
            case R.id.btnIncrease1:
                command = new MotorCommand(CommandCode.UPDATE_CALIBRATION, motorType);

                parameters = new Bundle(2);
                // steps is always positive; the direction id alone gives the sign of the move.
                parameters.putSerializable("steps", Integer.valueOf(1));
                parameters.putSerializable("motor_direction", HomeDirection.AWAY_FROM_HOME.getId());
                listener.onCommand(command, parameters);
                break;
            case R.id.btnIncrease10:
                command = new MotorCommand(CommandCode.UPDATE_CALIBRATION, motorType);

                parameters = new Bundle(2);
                parameters.putSerializable("steps", Integer.valueOf(10));
                parameters.putSerializable("motor_direction", HomeDirection.AWAY_FROM_HOME.getId());
                listener.onCommand(command, parameters);
                break;
            case R.id.btnIncrease50:
                command = new MotorCommand(CommandCode.UPDATE_CALIBRATION, motorType);

                parameters = new Bundle(2);
                parameters.putSerializable("steps", Integer.valueOf(50));
                parameters.putSerializable("motor_direction", HomeDirection.AWAY_FROM_HOME.getId());
                listener.onCommand(command, parameters);
                break;
            case R.id.btnDecrease1:
                command = new MotorCommand(CommandCode.UPDATE_CALIBRATION, motorType);

                parameters = new Bundle(2);
                parameters.putSerializable("steps", Integer.valueOf(1));
                parameters.putSerializable("motor_direction", HomeDirection.TOWARDS_HOME.getId());
                listener.onCommand(command, parameters);
                break;
            case R.id.btnDecrease10:
                command = new MotorCommand(CommandCode.UPDATE_CALIBRATION, motorType);

                parameters = new Bundle(2);
                parameters.putSerializable("steps", Integer.valueOf(10));
                parameters.putSerializable("motor_direction", HomeDirection.TOWARDS_HOME.getId());
                listener.onCommand(command, parameters);
                break;
            case R.id.btnDecrease50:
                command = new MotorCommand(CommandCode.UPDATE_CALIBRATION, motorType);

                parameters = new Bundle(2);
                parameters.putSerializable("steps", Integer.valueOf(50));
                parameters.putSerializable("motor_direction", HomeDirection.TOWARDS_HOME.getId());
                listener.onCommand(command, parameters);
                break;
            case R.id.btnSaveCalibration:
            	// MOTOR_1 and MOTOR_3 save at once with no parameters. MOTOR_2 first sends
            	// HANDLE_JIG, and its SAVE_CALIBRATION waits for the OK button of the jig dialog
            	// in advanceCalibration.
            	if (!motorType.equals(Motor.MOTOR_2)){
            		command = new MotorCommand(CommandCode.SAVE_CALIBRATION, motorType);
            		listener.onCommand(command, null);
            	} else {
            		// skipped stays false on this path, which is what makes the jig dialog send
            		// the save.
            		jigPending = true;
                    command = new DeviceCommand(DeviceCommand.CommandCode.HANDLE_JIG);
                    parameters = new Bundle(1);
                    parameters.putSerializable("motor_type", motorType.getId());
            		listener.onCommand(command, parameters);
                	saveButton.setEnabled(false);
                	skipButton.setEnabled(false);
            	}
                break;
            case R.id.btnStartCalibration:
                // START_CALIBRATION is sent before the controls unlock, and the fragment does not
                // wait for any reply.
                command = new MotorCommand(CommandCode.START_CALIBRATION, motorType);
                listener.onCommand(command, null);
                enableButtons();
                break;
        }
    }
}
