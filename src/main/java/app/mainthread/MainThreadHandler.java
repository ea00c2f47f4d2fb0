package app.mainthread;

import android.os.Handler;
import android.os.Looper;

import device.DeviceManager;
import settings.SettingsManager;
import storage.StorageManager;

public final class MainThreadHandler {

    /**
     * Binding explicitly to the main looper means this can be constructed on any thread.
     */
    public MainThreadHandler(DeviceManager deviceManager,
                             StorageManager storageManager,
                             SettingsManager settingsManager) {
        // A handler on the main looper is created but not kept
        new Handler(Looper.getMainLooper());

    }

}
