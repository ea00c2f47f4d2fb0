/*
 * Runs as a bound Android service that watches wired-headset plug events, takes over the music
 * stream's volume and audio focus while a headset with a microphone is attached, and starts the
 * AinaRunner with audio parameters chosen for the device. A client binds, passes its Messenger
 * through DeviceBinder, then calls startRunner; from then on connection changes, status text,
 * named values and key/value pairs reach it as messages with what codes 1, 2, 3 and 4. The
 * connection state, saved volume, resume flag and chosen audio parameters live in the service and
 * are shared by the binder, the headset receiver and the lifecycle callbacks.
 */
package com.alveren.aina.hardware;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import com.alveren.aina.AinaRunner;
import com.alveren.aina.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.config.AppUtils;
import app.config.ConfigDownloader;
import device.protocol.TestType;

/**
 * Background service that tracks the headset connection and drives the AinaRunner.
 */
public class DeviceService extends Service implements AudioManager.OnAudioFocusChangeListener {
    public enum ConnectionState {WAITING_FOR_PHYSICAL_CONNECTION, PHYSICALLY_CONNECTED};
    private static final String logTag = DeviceService.class.getSimpleName();
    /**
     * Sample rates to try, in order; static, so reordering by setupAudio lasts for the life of the
     * process.
     */
    private static ArrayList<Integer> sampleRates = new ArrayList<>(Arrays.asList(44100, 48000));
    /**
     * Buffer sizes to try, in order; like sampleRates, setupAudio moves the device's native value
     * to the front.
     */
    private static ArrayList<Integer> bufferSizes = new ArrayList<>(Arrays.asList(512, 1024, 240, 960, 2048));
    private HeadsetStateReceiver headsetReceiver;

    private ConnectionState connectionState;
    private Messenger clientMessenger = null;
    private AudioManager audioManager;
    private int audioStreamType = AudioManager.STREAM_MUSIC;
    private int savedVolume = -1; //  used as flag, -1 means there is no saved value
    /**
     * When false, plug events only record physicallyConnected, and enableResume later replays the
     * connection.
     */
    private boolean resumeEnabled = true;
    /**
     * Tracks whether a qualifying headset was seen, even while resume is disabled, so enableResume
     * knows whether to act.
     */
    private boolean physicallyConnected = false;
    private int audioSampleRate;
    private int audioBufferSize;
    private short audioHysteresisValue;
    private TelephonyManager telephonyManager;

    /**
     * Sends message 1 to the client with no payload, so the client must ask getConnectionState for
     * the new value.
     */
    private void setConnectionState(ConnectionState state) {
        connectionState = state;
        //  propagate connection state to bound controller (message 1)
        if (clientMessenger != null) {
            try {
                clientMessenger.send(Message.obtain(null, 1));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void handlePhysicalConnection() {
        Log.d(logTag, "onPhysicallyConnected()");
        // Volume and focus are only taken on the transition out of waiting, so repeated plug
        // events do not overwrite savedVolume with the already raised level.
        if (this.connectionState == ConnectionState.WAITING_FOR_PHYSICAL_CONNECTION) {
            //  set volume
            savedVolume = audioManager.getStreamVolume(audioStreamType);
            // Flag 0 changes the volume without showing UI or playing a sound.
            audioManager.setStreamVolume(audioStreamType, audioManager.getStreamMaxVolume(audioStreamType), 0);

            //  claim focus
            int res = audioManager.requestAudioFocus(this, this.audioStreamType, AudioManager.AUDIOFOCUS_GAIN );
            Log.d(logTag, "requestAudioFocus success: " + res);
            this.setConnectionState(ConnectionState.PHYSICALLY_CONNECTED);
            this.physicallyConnected = true;
        }
        //  inform runner
        AinaRunner.setHeadsetState(true);
    }

    /**
     * Reverses handlePhysicalConnection: tells the client and runner first, then puts back the
     * saved volume if one was stored and releases focus.
     */
    private void handlePhysicalDisconnection() {
        Log.d(logTag, "onPhysicallyDisconnected()");
        this.setConnectionState(ConnectionState.WAITING_FOR_PHYSICAL_CONNECTION);
        //  inform runner
        AinaRunner.setHeadsetState(false);

        //  restore volume
        if(this.savedVolume != -1)
            this.audioManager.setStreamVolume(this.audioStreamType, this.savedVolume, 0);
        //  release audio focus
        this.audioManager.abandonAudioFocus(this);
        this.physicallyConnected = false;
    }

    @Override
    public void onAudioFocusChange(int focusState) {
        Log.d(logTag, "onAudioFocusChange(): " + focusState);
    }

    /**
     * Interface returned from onBind; its methods read and write the enclosing service's fields
     * directly, so they share state with the headset receiver.
     */
    public class DeviceBinder extends Binder {

        /**
         * Picks a sample rate and buffer size for an AUDIO_SETUP run, stepping to the next untried
         * pair after the pair stored in preferences.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private void setupAudio() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)) {
                    try {
                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        Integer sampleRate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
                        Integer bufferSize = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
                        // The value is an Integer, so remove deletes the matching element rather
                        // than an index; together with add(0) this keeps the list free of
                        // duplicates across calls.
                        if (sampleRates.contains(sampleRate))
                            sampleRates.remove(sampleRate);
                        sampleRates.add(0, sampleRate);

                        if (bufferSizes.contains(bufferSize))
                            bufferSizes.remove(bufferSize);
                        bufferSizes.add(0, bufferSize);
                    } catch (NumberFormatException e) {
                        Log.w(DeviceBinder.class.getName(), "Failed to read native audio params: " + e);
                    }
                }
            }

            // Without a stored pair the first pair is used; with one, the sample rate advances
            // first and the buffer size only when the rates run out. Example with native
            // 48000/256: rates are [48000, 44100], stored 48000/256 gives 44100/256, stored
            // 44100/256 gives 48000/512.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE);
            audioBufferSize = prefs.getInt("audioBufferSize", -1);
            audioSampleRate = prefs.getInt("audioSampleRate", -1);
            audioHysteresisValue = -1;
            if (audioBufferSize != -1 && audioSampleRate != -1) {
                // use next setting
                int idx = sampleRates.indexOf(audioSampleRate);
                // If the stored rate is not in the list, indexOf returns -1, so idx + 1 is 0 and
                // the first rate is taken.
                if (idx + 1 < sampleRates.size()) {
                    audioSampleRate = sampleRates.get(idx + 1);
                } else {
                    idx = bufferSizes.indexOf(audioBufferSize);
                    if (idx + 1 < bufferSizes.size()) {
                        audioBufferSize = bufferSizes.get(idx + 1);
                        audioSampleRate = sampleRates.get(0);
                    } else {
                        // Here the stored pair is left in place and the client gets
                        // ERROR_UNSUPPORTED_DEVICE_MODEL through sendUpdate.
                        Log.e(logTag, "All audio parameter combinations exhausted");
                        sendUpdate("ERROR_UNSUPPORTED_DEVICE_MODEL", -1);
                    }
                }
            } else {
                audioBufferSize = bufferSizes.get(0);
                audioSampleRate = sampleRates.get(0);
            }
            Log.d(logTag, "Audio Setup: Buffer Size: " + audioBufferSize + ", Sample Rate: " + audioSampleRate);
        }

        /**
         * For non-setup runs, the stored pair and hysteresis are used as they are; any value
         * missing from preferences stays -1.
         */
        private void loadAudioParams() {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("Aina", Context.MODE_PRIVATE);
            audioSampleRate = prefs.getInt("audioSampleRate", -1);
            audioBufferSize = prefs.getInt("audioBufferSize", -1);
            audioHysteresisValue = (short) prefs.getInt("audioHysteresisValue", -1);

            String msgStr = audioSampleRate + " / " + audioBufferSize + " / " + audioHysteresisValue;
            Log.d(logTag, "Loading audio params: " + msgStr);
            if (clientMessenger != null) {
                try {
                    // Message 4 carries a key/value Pair; here the key is audio_params and the
                    // value is "rate / buffer / hysteresis".
                    clientMessenger.send(Message.obtain(null, 4, Pair.create("audio_params", msgStr)));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Sets up a run: names the log file, fixes the audio parameters, creates the runner,
         * registers the headset receiver and, when a strip code is given, fetches config. Any
         * exception, including from a null stripCode, is caught and only logged.
         */
        public void startRunner(TestType testType, String stripCode, boolean checkFetchTimestamp) {
            try {
                // The timestamp with a .txt suffix is used both as the name reported to the client
                // and as the debug log file name inside debugDir/logs.
                String timeStr = new SimpleDateFormat("yyyyMMdd-HHmmss'.txt'").format(new Date());

                if (clientMessenger != null) {
                    try {
                        clientMessenger.send(Message.obtain(null, 4, Pair.create("log_file_name", timeStr)));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                //  configure logging
                File debugLogFile = new File(MainActivity.debugDir, "logs");
                if(!debugLogFile.isDirectory())
                    debugLogFile.mkdirs();
                debugLogFile = new File(debugLogFile, timeStr);

                // Audio parameters must be settled here, because createRunner reads the fields
                // right after.
                if (testType == TestType.AUDIO_SETUP) {
                    this.setupAudio();
                } else {
                    this.loadAudioParams();
                }

                // The binder itself is handed to the runner, along with the test type as its enum
                // ordinal.
                AinaRunner.createRunner(this, testType.ordinal(), audioSampleRate, audioBufferSize, audioHysteresisValue, debugLogFile.getAbsolutePath());
                AinaRunner.logMessage(AinaRunner.LogLevel.DEBUG, logTag, "Phone model: " + Build.MODEL);
                AinaRunner.logMessage(AinaRunner.LogLevel.DEBUG, logTag, "Android ver: " + Build.VERSION.SDK_INT);
                AinaRunner.logMessage(AinaRunner.LogLevel.DEBUG, logTag,
                        "App ver: " + AppUtils.getAppVersion(getApplicationContext()) + ", build date: " + AppUtils.getBuildDate());

                final IntentFilter theFilter = new IntentFilter(
                        AudioManager.ACTION_HEADSET_PLUG);
                // High priority makes this receiver among the first to get the plug broadcast.
                theFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                headsetReceiver = new HeadsetStateReceiver();
                registerReceiver(headsetReceiver, theFilter);

                //  create and call the ConfigDownloader
                if(!stripCode.isEmpty()) {
                    // The downloader gets the client's Messenger, so it can talk to the client
                    // directly.
                    ConfigDownloader downloader = new ConfigDownloader(getBaseContext(), clientMessenger);
                    downloader.setConfig(testType, stripCode, checkFetchTimestamp);
                }

            } catch (Exception e) {
                AinaRunner.logMessage(AinaRunner.LogLevel.ERROR, logTag, "Can't create new AinaRunner: " + Log.getStackTraceString(e));
            }
        }

        public void disableResume() {
            resumeEnabled = false;
        }

        /**
         * Replays a connection that arrived while resume was disabled; handlePhysicalConnection
         * does nothing further if the state is already connected.
         */
        public void enableResume() {
            resumeEnabled = true;
            if(physicallyConnected)
                handlePhysicalConnection();
        }

        public int getBufferSize() {
            return audioBufferSize;
        }
        public int getSampleRate() {
            return audioSampleRate;
        }

        public ConnectionState getConnectionState() {
            return connectionState;
        }

        /**
         * Both calls pass the string to the runner without change; only queryRunner returns the
         * runner's reply.
         */
        public String queryRunner(String command) {
            return AinaRunner.processDebugMessage(command);
        }
        public void runnerCommand(String command) {
            AinaRunner.reportUiDone(command);
        }
        public void setClientMessenger(Messenger messenger) {
            clientMessenger = messenger;
        }
        /**
         * Message 2 carries the status string as its obj.
         */
        public void sendStatus(String status) {
            if (clientMessenger != null) {
                try {
                    clientMessenger.send(Message.obtain(null, 2, status));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Before each update the stream is forced back to max volume if something lowered it, and
         * the lower level is saved so a later disconnection puts it back. The update goes out as
         * message 3 with a title/value Pair.
         */
        public void sendUpdate(String title, double value) {
            if(audioManager.getStreamVolume(audioStreamType) != audioManager.getStreamMaxVolume(audioStreamType)) {
                savedVolume = audioManager.getStreamVolume(audioStreamType);
                audioManager.setStreamVolume(audioStreamType,
                        audioManager.getStreamMaxVolume(audioStreamType), 0);
            }

            if (clientMessenger != null) {
                try {
                    clientMessenger.send(Message.obtain(null, 3, Pair.create(title, value)));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }



    }

    /**
     * One binder instance is shared by every bind.
     */
    private final IBinder binder = new DeviceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "onBind()");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the client can bind, so clientMessenger is still null and no message is
        // sent.
        setConnectionState(ConnectionState.WAITING_FOR_PHYSICAL_CONNECTION);
        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so the disconnection handling below sends nothing to a client that is
        // going away.
        clientMessenger = null;
        try {
            // Throws if startRunner never registered the receiver; the catch keeps shutdown going.
            unregisterReceiver(headsetReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Volume and audio focus are restored only if the service still holds them.
        if(connectionState == ConnectionState.PHYSICALLY_CONNECTED)
            handlePhysicalDisconnection();
        AinaRunner.disposeRunner();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //  stop the service once the client unbinds
        this.stopSelf();
        // The service lives only as long as a client is bound.
        return super.onUnbind(intent);
    }

    //  BroadcastReceiver that catches headset plug/unplug events
    private class HeadsetStateReceiver extends BroadcastReceiver {

        /**
         * Handles ACTION_HEADSET_PLUG broadcasts, whose extras give state (1 plugged, 0 unplugged)
         * and microphone (1 when present).
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "HeadsetStateReceiver onReceive()");
            Bundle extras = intent.getExtras();
            if(extras != null) {
                Log.d(logTag, "Jack state: " + extras.getInt("state") + " / " + extras.getString("name") + " / " + extras.getInt("microphone"));
                // A sum of 2 means both state and microphone are 1, so a headset without a
                // microphone is ignored.
                if(extras.getInt("state") + extras.getInt("microphone") == 2) {
                    //  we care about both headset and microphone here
                    Log.d(logTag, "Call state: " + telephonyManager.getCallState());
                    Log.d(logTag, "Audio mode: " + audioManager.getMode());
                    Log.d(logTag, "isMusicActive(): " + audioManager.isMusicActive());
                    // A plug during a call or in a non-normal audio mode is ignored entirely, and
                    // physicallyConnected is not set either.
                    if (audioManager.getMode() == AudioManager.MODE_NORMAL && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        physicallyConnected = true;
                        if (resumeEnabled)
                            handlePhysicalConnection();
                    }
                } else if(extras.getInt("state") == 0) {
                    // Unplugging handles disconnection only when the service had taken over audio,
                    // so volume is not restored twice.
                    if(connectionState == ConnectionState.PHYSICALLY_CONNECTED)
                        handlePhysicalDisconnection();
                }
            }
        }
    }
}
