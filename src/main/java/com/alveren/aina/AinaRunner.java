/*
 * Bridges Java code to the native AinaRunner library, which the static initializer loads when the
 * class is initialised. All state is static: one native handle and one UI binder, so at most one
 * runner exists at a time. createRunner must succeed before the forwarding methods do anything;
 * until then they log an error and return "" or false where they have a result. disposeRunner
 * releases the native runner, and createRunner may be called again afterwards. updateUI and
 * showDebugLog skip the native side and pass values to the binder given at creation.
 */
package com.alveren.aina;

import android.util.Log;

import com.alveren.aina.hardware.DeviceService;

import java.io.IOException;

public class AinaRunner {
    private static final String TAG = AinaRunner.class.getSimpleName();
    // Handle of the native runner, 0 while none is created
    private static long nativeHandle = 0;
    /**
     * Set only on the creation branch of createRunner and never cleared, so updateUI and
     * showDebugLog still reach the last binder after disposeRunner.
     */
    private static DeviceService.DeviceBinder uiCallback;
    /**
     * Each level is passed to the native log call as one character, e.g. WARNING becomes 'W'.
     */
    public enum LogLevel {
        DEBUG('D'), INFO('I'), WARNING('W'), ERROR('E');
        private char logTypeChar;
        private LogLevel(char logType) {
            this.logTypeChar = logType;
        }

        public char getLogTypeChar() {
            return logTypeChar;
        }
    }
    private static native long create(int testType, int sampleRate,
                                      int bufferSize, short hysteresis,
                                      String logPath);
    /**
     * The binder is stored before the native call, so it stays set even when creation fails. A
     * native result of 0 means the parameters were refused, e.g. create(..., 44100, 0, ...)
     * returning 0 leaves the handle at 0 and throws IOException naming 44100 and 0.
     */
    public static void createRunner(DeviceService.DeviceBinder uiUpdater,
                                    int testType, int sampleRate, int
                                            bufferSize, short hysteresis, String logPath)
            throws IOException {
        Log.d(TAG, "create()");
        if (nativeHandle == 0) {
            uiCallback = uiUpdater;
            nativeHandle = create(testType, sampleRate, bufferSize,
                                  hysteresis, logPath);
            if (nativeHandle == 0) {
                throw new IOException("Unsupported audio parameters: " + sampleRate + ", "
                                      + bufferSize);
            }
        }
        else {
            // Replace the existing native runner with a fresh one
            Log.w(TAG, "AinaRunner already created, disposing previous one and re-creating");
            // disposeRunner sets the handle back to 0 first, so the recursive call takes the
            // creation branch and recurses only once.
            disposeRunner();
            createRunner(uiUpdater, testType, sampleRate, bufferSize,
                         hysteresis, logPath);
        }
    }
    private static native String handleDebugMessage(long nativeHandle, String msg);
    /**
     * Returns the native reply, or "" when no runner exists.
     */
    public static String processDebugMessage(String msg) {
        String resp = "";
        if (nativeHandle != 0) {
            resp = handleDebugMessage(nativeHandle, msg);
        }
        else
            Log.e(TAG, "No AinaRunner created, so cannot perform handleDebugMessage()");
        return resp;
    }
    private static native void dispose(long nativeHandle);
    public static void disposeRunner() {
        Log.d(TAG, "dispose()");
        if (nativeHandle != 0) {
            dispose(nativeHandle);
            nativeHandle = 0;
        }
        else
            Log.w(TAG, "Calling dispose() when no AinaRunner is available, maybe called more" +
                       " than once?");
    }
    private static native void handleUIDoneEvent(long nativeHandle, String status);
    public static void reportUiDone(String status) {
        if (nativeHandle != 0)
            handleUIDoneEvent(nativeHandle, status);
        else
            Log.e(TAG, "No AinaRunner created, so cannot perform handleUIDoneEvent()");
    }
    private static native boolean loadConfig(long nativeHandle, String configName, String path);
    /**
     * Returns false both when no runner exists and when the native load fails, so callers cannot
     * tell these cases apart.
     */
    public static boolean loadConfiguration(String configName, String path) {
        boolean isLoaded = false;
        if (nativeHandle != 0)
            isLoaded = loadConfig(nativeHandle, configName, path);
        else
            Log.e(TAG, "No AinaRunner created, so cannot perform loadConfig()");
        return isLoaded;
    }
    private static native void log(long nativeHandle, char logType, String logTag, String msg);
    public static void logMessage(LogLevel logLevel, String logTag, String msg) {
        // Logs locally at info level on every call, even when the message is then dropped for lack
        // of a runner.
        Log.i(TAG, "log()");
        if (nativeHandle != 0)
            log(nativeHandle, logLevel.getLogTypeChar(), logTag, msg);
        else
            Log.e(TAG, "No AinaRunner created, so cannot perform log()");
    }
    private static native void handleFatalError(long nativeHandle);
    public static void reportFatalError() {
        if (nativeHandle != 0)
            handleFatalError(nativeHandle);
        else
            Log.e(TAG, "No AinaRunner created, so cannot perform handleFatalError()");
    }
    private static native void notifyHeadsetState(long nativeHandle, boolean headsetIsConnected);
    public static void setHeadsetState(boolean headsetIsConnected) {
        if (nativeHandle != 0)
            notifyHeadsetState(nativeHandle, headsetIsConnected);
        else
            Log.e(TAG, "No AinaRunner created, so cannot perform notifyHeadsetState()");
    }
    /**
     * Does nothing while no binder has been passed in.
     */
    public static void updateUI(String title, double value) {
        if (uiCallback != null)
            uiCallback.sendUpdate(title, value);
    }
    public static void showDebugLog(String msg) {
        if (uiCallback != null)
            uiCallback.sendStatus(msg);
    }
    static {
        // Runs when the class is initialised, so the native methods are bound before any static
        // method can call them.
        System.loadLibrary("AinaRunner");
    }
}
