package app.navigation;

import android.os.Bundle;

import device.protocol.DeviceCommand;

/**
 * Implemented by the activity that hosts the test flow's fragments.
 */
public interface OnFragmentDoneListener {
    /**
     * A fragment's step is over; result is what the step produced, or null.
     */
    void onFragmentDone(String tag, String result);

    /**
     * A fragment asks for a command to be sent to the device.
     */
    void onCommand(DeviceCommand command, Bundle parameters);
}
