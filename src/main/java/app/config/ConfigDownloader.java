/*
 * Finds a JSON configuration file for a test type and optional variant, passes it to
 * AinaRunner.loadConfiguration and records the variant in shared preferences. setConfig builds the
 * file name, and loadConfig uses a file already in app storage, then a bundled asset, and
 * otherwise starts a DownloadTask. That task fetches the file and its .md5 companion from the
 * configured root URL. writeVerifiedFile keeps content only when its MD5 hex matches, and writes a
 * .info JSON with the hash and a fetch timestamp beside it. Progress and errors are sent as
 * (status, value) pairs through the Messenger, and retryCount is shared by every load on one
 * instance.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.alveren.aina.AinaRunner;
import com.alveren.aina.production.R;

import device.protocol.TestType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDownloader {

    private static final String TAG = ConfigDownloader.class.getSimpleName();

    /**
     * Subtype given to setConfig, possibly null; it becomes part of the loading key and is the
     * value stored in preferences.
     */
    private String variant;
    /**
     * Incremented on every downloadConfig call and never reset in this class; the retry branches
     * only re-download while it is below 1.
     */
    private int retryCount = 0;
    private TestType configType;
    /**
     * refreshConfigs clears this so re-fetched files are not passed to loadConfiguration;
     * setConfig sets it again.
     */
    private boolean storeEnabled = true;
    private final Context context;
    private final Messenger messenger;

    public ConfigDownloader(Context context, Messenger messenger) {
        this.context = context;
        this.messenger = messenger;
    }

    /**
     * doInBackground runs off the main thread, while onPreExecute and onPostExecute run on the
     * main thread and show or hide the download progress message.
     */
    private class DownloadTask extends AsyncTask<String, Void, Boolean> {

        String fileName;

        /**
         * Set in doInBackground and read later by onPostExecute, which is why it is a field.
         */
        File outputFile;

        @Override
        protected void onPreExecute() {
            sendMessage("INFO_DOWNLOAD_CONFIG_SHOW", -1);
        }

        @Override
        protected Boolean doInBackground(String... fileNames) {

            try {
                boolean result = false;
                fileName = fileNames[0];
                outputFile = new File(context.getFilesDir(), fileName);
                String data = fetchContent(fileName);
                if (data != null) {
                    // changeExtension returns a File holding only the base name plus ".md5", so
                    // getName gives the bare server file name.
                    String md5 = fetchContent(changeExtension(fileNames[0], ".md5").getName());
                    if (md5 != null)
                        result = writeVerifiedFile(data, md5, outputFile, false);
                }
                return result;
            } catch (MalformedURLException e) {
                return false;
            } catch (IOException e) {
                return false;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Makes up to three connection attempts. A 200 response returns the body as text. Codes
         * 400 to 415 report ERROR_INVALID_CODE and return null. Timeouts, unknown hosts and any
         * other response code lead to the next attempt.
         */
        String fetchContent(String fileName) throws IOException {

            HttpURLConnection hostConnection;
            InputStream iStream = null;

            // Throws MalformedURLException if the configured root URL is invalid
            new URL(context.getResources().getString(R.string.root_url));

            try {
                String url = context.getResources().getString(R.string.root_url) + "/json/" + fileName;
                URL configURL;
                try {
                    configURL = new URL(url);
                } catch (MalformedURLException e) {
                    configURL = null;
                    e.printStackTrace();
                }

                // A timeout on connect or read only ends the current attempt; after the third
                // failed attempt, control falls through to the timeout handling below.
                for (int attempts = 1; attempts <= 3; attempts++) {
                    try {
                        hostConnection = configURL != null ? (HttpURLConnection) configURL.openConnection() : null;

                        if (hostConnection != null) {
                            hostConnection.setReadTimeout(2000);
                            hostConnection.setConnectTimeout(5000);
                            hostConnection.setRequestMethod("GET");
                            hostConnection.setUseCaches(false);
                            hostConnection.setDoInput(true);
                            hostConnection.connect();

                            int responseCode = hostConnection.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                iStream = hostConnection.getInputStream();
                                return readStream(iStream);
                            } else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= HttpURLConnection.HTTP_UNSUPPORTED_TYPE) {
                                sendMessage("ERROR_INVALID_CODE", -1);
                                return null;
                            }
                        }
                    } catch (SocketTimeoutException | UnknownHostException ignored) {
                    }
                }
                Log.e(TAG, "Failed to get file from server due to connection timeout");
                // Because downloadConfig has already raised retryCount before any task runs, this
                // check decides between another download and ERROR_CONN_TIMEOUT.
                if (retryCount < 1) {
                    downloadConfig(fileName);
                } else {
                    sendMessage("ERROR_CONN_TIMEOUT", -1);
                }

            } catch (Exception e) {
                // Any other failure yields no content
            } finally {
                // Only a stream opened by a successful response gets here, and it is closed even
                // after readStream has returned.
                if (iStream != null) {
                    iStream.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the progress message is hidden and the stored file is loaded. On failure
            // the progress message stays until a retry is dropped and the setup-failure error is
            // sent.
            if (result) {
                sendMessage("INFO_DOWNLOAD_CONFIG_HIDE", -1);
                if (storeEnabled) {
                    saveStripCode(outputFile);
                }
            } else {
                if (retryCount < 1) {
                    downloadConfig(fileName);
                } else {
                    sendMessage("INFO_DOWNLOAD_CONFIG_HIDE", -1);
                    sendMessage("ERROR_CONFIG_SETUP_FAILURE", -1);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The counter rises before the network check, so an attempt made while offline still uses up
     * the retry allowance.
     */
    private void downloadConfig(String fileName) {
        retryCount += 1;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            new DownloadTask().execute(fileName);
        } else {
            sendMessage("WARNING_NO_INTERNET_CONNECTION", -1);
        }
    }

    /**
     * Returns 0 when the key is absent. It throws JSONException only when the whole text is not a
     * JSON object.
     */
    private long parseFetchTimestamp(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        long fetchTimestamp = 0;

        try {
            fetchTimestamp = json.getLong("fetchTimestamp");
        } catch (JSONException ignored) {
        }
        return fetchTimestamp;
    }

    /**
     * Every line, the last one included, gets the system line separator appended, so callers trim
     * before hashing. On a read error the text read so far is returned.
     */
    private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        String line;

        try {
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append(System.getProperty("line.separator"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    /**
     * Both the config and its .md5 must sit in the asset root. When the config asset is missing or
     * opening fails, the result is whether outputFile already exists, so an earlier stored copy
     * still counts as present.
     */
    private boolean copyAssetIfPresent(String configName, File outputFile, boolean checkFetchTimestamp) {
        AssetManager assetManager = context.getResources().getAssets();

        String[] assetList;
        try {
            assetList = assetManager.list("");
        } catch (IOException e) {
            Log.e(TAG, "Failed to get asset file list.", e);
            return false;
        }
        if (Arrays.asList(assetList).contains(configName)) {
            try {
                File md5File = changeExtension(configName, ".md5");
                if (Arrays.asList(assetList).contains(md5File.getName())) {
                    InputStream configStream = assetManager.open(configName);
                    InputStream md5Stream = assetManager.open(md5File.getName());

                    try {
                        return writeVerifiedFile(readStream(configStream), readStream(md5Stream),
                                                 outputFile, checkFetchTimestamp);
                    } catch (Exception e) {
                        Log.e(TAG, "writeToOutputFile() failed: " + e.getLocalizedMessage());
                        return false;
                    }
                } else {
                    Log.e(TAG, "Hash file not found: " + md5File.getAbsolutePath());
                    return false;
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to copy asset file: " + configName, e);
            }
        } else {
            Log.e(TAG, "Config file not found: " + outputFile.getAbsolutePath());
        }
        return outputFile.exists();
    }

    /**
     * ("X", "b") gives "X_b", and ("X", null) gives "X".
     */
    private static String buildKey(String type, String subType) {
        StringBuilder outputString = new StringBuilder();
        outputString.append(type);
        if (subType != null) {
            outputString.append("_").append(subType);
        }
        return outputString.toString();
    }

    private void loadConfig(String fileName, boolean checkFetchTimestamp) {
        File outputFile = new File(context.getFilesDir(), fileName);
        // Short-circuit order: a stored file wins, and no asset copy is attempted. A copied asset
        // is used only when checkFetchTimestamp is false. Otherwise the file is downloaded, even
        // after a successful asset copy.
        if (outputFile.exists() || (copyAssetIfPresent(fileName, outputFile, false) && !checkFetchTimestamp)) {
            saveStripCode(outputFile);
        } else {
            downloadConfig(fileName);
        }
    }

    /**
     * Passes the files directory, not the file path, together with a key built from configType and
     * variant. The variant is recorded under "strip_code_" plus the lower-case type name only when
     * loading succeeds.
     */
    private void saveStripCode(File configFile) {
        if (storeEnabled) {
            boolean success = false;
            if (configFile.exists()) {
                String key = buildKey(configType.name(), variant);
                success = AinaRunner.loadConfiguration(key, context.getFilesDir() + "");
            }
            if (success) {
                SharedPreferences prefs = context.getSharedPreferences("Aina", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("strip_code_" + configType.name().toLowerCase(), variant);
                editor.apply();
            }
        }
    }

    /**
     * OR-ing with 0x100 forces three hex digits, and substring drops the leading 1. For example
     * 0x0A becomes "10a" and then "0a", and byte -1 is masked to 0xFF, giving "1ff" and then "ff".
     * Output is lower case.
     */
    String toHex(byte[] data) {

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }

    /**
     * "dir/a.json" with ".info" gives "dir/a.info". A name with no dot, or whose only dot is at
     * index 0, yields just the extension, such as ".md5".
     */
    File changeExtension(String fileName, String newExtension) {
        String baseName = "";
        int pos = fileName.lastIndexOf(".");
        if (pos > 0) {
            baseName = fileName.substring(0, pos);
        }
        return new File(baseName + newExtension);
    }

    String concatenate(String a, String b) {
        return a + b;
    }

    /**
     * For type X and subtype "b" this loads "X_b.json"; with a null subtype it loads "X.json".
     */
    public void setConfig(TestType type, String subType, boolean checkFetchTimestamp) {
        variant = subType;
        configType = type;
        storeEnabled = true;
        String key = buildKey(configType.name(), subType);
        String fileName = concatenate(key, ".json");
        loadConfig(fileName, checkFetchTimestamp);
    }

    /**
     * Deletes each stored .json file and its .info file, then reloads them through loadConfig.
     * Since the stored file is gone, each one is copied from assets or downloaded again. Downloads
     * finish asynchronously, so the date below is written before they complete.
     */
    public void refreshConfigs() {
        String[] configFiles = context.fileList();
        for (String configName: configFiles) {
            if (configName.endsWith(".json")) {
                File configFile = new File(context.getFilesDir(), configName);
                configFile.delete();
                File configInfo = changeExtension(configFile.getAbsolutePath(),".info");
                configInfo.delete();
                // Keeps loadConfig and DownloadTask from calling loadConfiguration or changing the
                // stored variant during a refresh.
                storeEnabled = false;
                loadConfig(configName, false);
            }
        }

        // Store current date
        SharedPreferences prefs = context.getSharedPreferences("Aina", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Date today = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        editor.putString("config_refresh_date", formatter.format(today));
        editor.apply();
    }

    /**
     * Sends a Message with what = 3 and a Pair as obj. Nothing is sent when no Messenger was
     * supplied, and every caller here passes -1 as the value.
     */
    void sendMessage(String status, double value) {
        if (messenger != null) {
            try {
                messenger.send(Message.obtain(null, 3, Pair.create(status, value)));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The data is written to disk before its hash is compared, so a mismatch closes and deletes
     * the new file and returns false.
     */
    boolean writeVerifiedFile(String data, String md5, File configFile, boolean checkTimestamp)
            throws IOException, NoSuchAlgorithmException, JSONException {

        long newTimestamp = 0;
        long oldTimestamp = 0;

        // Reads the previous fetchTimestamp from the existing .info file, deleting the stored
        // config first and the .info after it. openFileInput throws if no .info file exists.
        if (checkTimestamp) {
            context.deleteFile(configFile.getName());
            File infoFile = changeExtension(configFile.getAbsolutePath(), ".info");
            InputStream infoStream = context.openFileInput(infoFile.getName());
            String infoJSON = readStream(infoStream);
            oldTimestamp = parseFetchTimestamp(infoJSON);
            context.deleteFile(infoFile.getName());
        }

        // Trimming removes the trailing separators added by readStream, so the hash covers exactly
        // the bytes that are written.
        data = data.trim();
        md5 = md5.trim();
        MessageDigest md = MessageDigest.getInstance("MD5");
        OutputStream fileStream = null;
        OutputStream infoFileStream = null;

        try {
            byte[] contents;

            fileStream = new FileOutputStream(configFile);
            // String.getBytes uses the platform default charset, so both the written bytes and the
            // computed hash depend on it.
            contents = data.getBytes();
            fileStream.write(contents);
            String computedMd5 = toHex(md.digest(contents));

            if (md5 != null) {
                if (!md5.equals(computedMd5)) {
                    fileStream.close();
                    configFile.delete();
                    Log.e(TAG, "Incorrect MD5 in writeToOutputFile(): " + md5 + " / " + computedMd5);
                    return false;
                }
            }

            infoFileStream = new FileOutputStream(changeExtension(configFile.getAbsolutePath(), ".info"));
            JSONObject json = new JSONObject();
            json.put("md5", computedMd5);
            // Seconds since the epoch are stored only when no earlier non-zero timestamp was read;
            // otherwise 0 is written.
            if (oldTimestamp == 0) {
                newTimestamp = new Date().getTime() / 1000;
            }
            json.put("fetchTimestamp", newTimestamp);
            infoFileStream.write(json.toString().getBytes());
            infoFileStream.close();

            return true;

        } catch (Exception e) {
            // Removes any partly written config and .info files. The exception is logged and
            // swallowed, and the method returns false.
            if (configFile.exists()) {
                if (fileStream != null)
                    fileStream.close();
                configFile.delete();
            }
            if (changeExtension(configFile.getAbsolutePath(), ".info").exists()) {
                if (infoFileStream != null)
                    infoFileStream.close();
                changeExtension(configFile.getAbsolutePath(), ".info").delete();
            }
            Log.e(TAG, "Exception in writeToOutputFile()" + e.getLocalizedMessage());
        } finally {
            // Runs after the close calls above as well; closing a FileOutputStream a second time
            // has no effect.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
