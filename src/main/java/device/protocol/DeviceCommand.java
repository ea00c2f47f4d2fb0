package device.protocol;

import android.util.Log;

/**
 * A class to represent a command to be sent to the peripheral.
 * Commands are identified by a single byte, represented by the enum CommandCode.
 */
public class DeviceCommand {
    /**
     * Code that will be sent to the peripheral to execute on.
     */
    CommandCode commandCode;

    /**
     * Create a new DeviceCommand with a specific code to send to the peripheral.
     *
     * @param commandCode Code to send to the peripheral.
     */
    public DeviceCommand(CommandCode commandCode) {
        this.commandCode = commandCode;
    }

    /**
     * Get the Code that has been defined for this command.
     *
     * @return A CommandCode for this command.
     */
    public CommandCode getCommandCode() {
        return commandCode;
    }

    /**
     * An enum describing different maintenace actions that the peripheral can perform.
     */
    public enum MaintenanceAction {
        /**
         * The byte ids, not the ordinals, identify each action, so keep them unique when adding
         * entries.
         */
        RESET_WITHOUT_TIP_DISPOSAL (1, "ResetWithoutTipDisposal"),
        RESET_WITH_TIP_DISPOSAL(2, "ResetWithTipDisposal"),
        RUN_SHORT_TEST(3, "RunShortTest"),
        RUN_STANDARD_TEST(4, "RunStandardTest"),
        CANCEL_CALIBRATION(5, "CancelCalibration"),
        FACTORY_RESET(6, "FactoryReset");

        private final byte id;
        private final String description;

        MaintenanceAction(int id, String description) {
            this.id = (byte)id;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public byte getId() {
            return id;
        }
    }


    /**
     * An enum describing the direction of movement relative to the home position.
     */
    public enum HomeDirection {
        AWAY_FROM_HOME (0x00),
        TOWARDS_HOME (0x01);

        private final byte id;

        HomeDirection(int id) {
            this.id = (byte)id;
        }

        public byte getId() {
            return id;
        }
    }


    /**
     * An enum describing different commands that can be sent to the peripheral.
     *
     */
    public enum CommandCode {
        /**
         * Ids of 0x80 and above become negative once cast to byte: 0x81 is stored as -127 and 0xC8
         * as -56. Compare against byte values, or mask with 0xFF when widening to int.
         */
        START_TEST (0x81),
        CANCEL_TEST (0x82),
        DELETE_BOND (0x83),
        FORCE_STANDBY (0x84),
        SEND_BEEP (0x85),
        START_CALIBRATION (0xC1),
        UPDATE_CALIBRATION (0xC2),
        SAVE_CALIBRATION (0xC3),
        UPDATE_DEVICE_ID (0xC4),
        SEND_DEBUG_COMMAND (0xC5),
        GET_PARAMETER_VALUE (0xC6),
        SET_PARAMETER_VALUE (0xC7),
        HANDLE_JIG (0xC8)
        ;

        /**
         * The unique id for the CommandCode.
         */
        private final byte id;

        /**
         * Create a new CommandCode with an id.
         *
         * @param id Integer that defines this CommandCode.
         */
        CommandCode(int id) {
            // The cast keeps only the low eight bits, so ids must stay within 0x00 to 0xFF to
            // remain distinct.
            this.id = (byte)id;
        }

        /**
         * Get the unique ID of this CommandCode to send to the peripheral.
         *
         * @return Byte that identifies the code.
         */
        public byte getId() {
            return id;
        }
    }

    /**
     * An enum describing the calibration parameters.
     */
    public enum CalibrationParameter {
        /**
         * All ids sit below 0x80, so they stay positive as bytes. The high nibble groups the
         * parameters: 0x1_ for M1, 0x2_ for M2 and 0x4_ for the delays.
         */
        M1_TRAY_SHAKING_SPEED (0x11, "M1_TRAY_SHAKING_SPEED"),
        M1_TRAY_SHAKING_DISTANCE (0x12, "M1_TRAY_SHAKING_DISTANCE"),
        M1_TRAY_SHAKING_REPEATS (0x13, "M1_TRAY_SHAKING_REPEATS"),
        M1_STRIP_ALIGNMENT_STEPS (0x14, "M1_STRIP_ALIGNMENT_STEPS"),
        M2_TIP_PICKUP_STEPS (0x21, "M2_TIP_PICKUP_STEPS"),
        M2_DISPENSING_HEIGHT (0x22, "M2_DISPENSING_HEIGHT"),
        M2_POSITIVE_STEP_COUNT_LIMIT (0x23, "M2_POSITIVE_STEP_COUNT_LIMIT"),
        M2_NEGATIVE_STEP_COUNT_LIMIT (0x24, "M2_NEGATIVE_STEP_COUNT_LIMIT"),
        M2_INITIAL_SPEED (0x25, "M2_INITIAL_SPEED"),
        M2_FINAL_SPEED (0x26, "M2_FINAL_SPEED"),
        M2_ACCELERATION_RATE (0x27, "M2_ACCELERATION_RATE"),
        M2_ACCELERATION_STEPS (0x28, "M2_ACCELERATION_STEPS"),
        M2_CALIBRATION_JIG_HEIGHT (0x29, "M2_CALIBRATION_JIG_HEIGHT"),
        DELAY_BEFORE_REAGENT (0x41, "DELAY_BEFORE_REAGENT"),
        DELAY_AFTER_REAGENT (0x42, "DELAY_AFTER_REAGENT"),
        DELAY_AFTER_WASH_BUFFER (0x43, "DELAY_AFTER_WASH_BUFFER"),
        DELAY_M2_MOTOR (0x44, "DELAY_M2_MOTOR");

        /**
         * The unique id for the CalibrationParameter.
         */
        private final byte id;

        /**
         * The unique description for the CalibrationParameter.
         */
        private final String description;

        /**
         * The tag uses the outer class name, so these log lines appear under DeviceCommand.
         */
        private static String TAG = DeviceCommand.class.getSimpleName();

        /**
         * Create a new CalibrationParameter with an id and a description.
         *
         * @param id Integer that defines this CalibrationParameter.
         * @param description A description of the items being calibrated.
         */
        CalibrationParameter(int id, String description) {
            this.id = (byte)id;
            this.description = description;
        }

        /**
         * Get the CalibrationParameter that corresponds with a given id,
         * or the last one if no parameter matches.
         *
         * @param id ID to find the calibration parameter for
         */
        public static CalibrationParameter getCalibrationParameterFromId(byte id) {
            // A linear scan over values(), which returns a fresh array on each call. That cost is
            // small at seventeen entries.
            for (CalibrationParameter calibrationParameter : CalibrationParameter.values()) {
                if (calibrationParameter.getId() == id) {
                    return calibrationParameter;
                }
            }

            // An unknown id is not reported to the caller. It gets DELAY_M2_MOTOR, the last
            // constant, and only the log shows the miss. Appending or reordering constants changes
            // this fallback.
            Log.e(TAG, "Invalid calibrationParameter ID, defaulting to last calibrationParameter");
            return CalibrationParameter.values()[CalibrationParameter.values().length - 1];
        }

        /**
         * Get a description for the calibration parameter
         *
         * @return The description of this calibration parameter
         */
        public String getDescription() {
            return description;
        }

        /**
         * Get the unique ID of this CalibrationParameter to send to the peripheral.
         *
         * @return Byte that identifies the code.
         */
        public byte getId() {
            return id;
        }
    }
}
