package device.protocol;

/**
 * Adds the target motor to a command. The motor's byte id, 1 to 3, is what identifies it; the
 * description is only display text.
 */
public class MotorCommand extends DeviceCommand {

    Motor motor;

    /**
     * Create a new MotorCommand with a specific code and the motor it applies to.
     *
     * @param commandCode Code to send to the peripheral.
     * @param motor Motor the command applies to.
     */
    public MotorCommand(CommandCode commandCode, Motor motor) {
        super(commandCode);
        this.motor = motor;
    }

    public Motor getMotor() {
        return motor;
    }

    public enum Motor {
        MOTOR_1(1, "M1 (Tray)"),
        MOTOR_2(2, "M2 (Lead Screw)"),
        MOTOR_3(3, "M3 (Cam)")
        ;

        private final byte id;
        private final String description;

        Motor(int id, String description) {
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
}
