package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.alveren.aina.production.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Takes care of downloading and parsing metadata xml file to know
 * whether this version of the app is supported by the server
 */

public class MetadataChecker {
    private static final String TAG = "d";
    private final Context context;
    private final Messenger messenger;
    private AsyncTask<String, Boolean, String> downloadTask;
    /**
     * Once checked is true, checkCompatibility returns supported without re-reading metadata or
     * sending another result. supported becomes true only on the path that finds version 28 in the
     * list.
     */
    private boolean checked = false;
    private boolean supported = false;
    private Metadata metadata = null;
    /**
     * Time in milliseconds of the last stored download. It stays 0 when nothing was ever stored,
     * so bundled metadata counts as expired unless its check-in window exceeds the current epoch
     * time.
     */
    private long lastUpdated = 0;

    private short audioHysteresis = 0;

    public MetadataChecker(Context context, Messenger messenger) {
        this.context = context;
        this.messenger = messenger;
    }

    // Reads an InputStream and converts it to a String.
    private static String readStream(InputStream stream) {
        // Lines are joined without separators, so line breaks inside element text are dropped. On
        // an IOException the text read so far is returned.
        StringBuilder total = new StringBuilder();
        BufferedReader reader = null;
        try {
            // Decodes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return total.toString();
    }

    // find and apply given audio params
    private void applyAudioParams(String audioParamsList) {

        // 1- remove all white space
        // 2- split string by commas
        String[] audioParamsListSplit = (Arrays.asList(audioParamsList.split("\\s*,\\s*")).toArray(new String[0]));

        // check if we have enough entries first
        if (audioParamsListSplit.length < 3) {
            // With fewer than three entries, the stored audio settings and audioSetupDone are left
            // untouched.
            Log.i(TAG, "Failed to get audio params from metadata xml, move to audio setup");
        } else {
            // Expects "rate, buffer, hysteresis", e.g. "44100, 2048, 5" gives 44100, 2048 and 5.
            // Entries past the third are ignored, and a non-numeric entry throws
            // NumberFormatException out of checkCompatibility.
            int audioSampleRate = Integer.parseInt(audioParamsListSplit[0]);
            int audioBufferSize = Integer.parseInt(audioParamsListSplit[1]);
            audioHysteresis = Short.parseShort(audioParamsListSplit[2]);

            // store the audio params in SharedPref
            Log.i(TAG, "Parsing audio params: " + audioSampleRate + " / " + audioBufferSize + " / " + audioHysteresis);

            SharedPreferences sharedPref = context.getSharedPreferences("Aina", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("audioSampleRate", audioSampleRate);
            editor.putInt("audioBufferSize", audioBufferSize);
            editor.putInt("audioHysteresisValue", audioHysteresis);
            editor.putBoolean("audioSetupDone", true);
            // commit blocks until written, unlike the apply calls used elsewhere in this class.
            editor.commit();
        }
    }

    /**
     * XML metadata parser.
     */
    public static class MetadataParser {
        private static final String NAMESPACE = null;

        /**
         * On an empty element the next event is END_TAG, so "" is returned with the parser already
         * on that end tag. Otherwise nextTag moves past the text to the end tag. Either way the
         * parser ends where the second require in readTextElement expects it.
         */
        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        // these parameters are stored using key-value pairs
        private String readTextElement(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            // The parser must sit on the start tag of name; a mismatch throws
            // XmlPullParserException.
            parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
            String value = readText(parser);
            parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
            return value;
        }

        /**
         * Consumes the current element and all its children by counting depth, ending on its
         * matching END_TAG so the parse loop continues with the next sibling.
         */
        private void skipTag(XmlPullParser parser) throws IOException, XmlPullParserException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

        /**
         * Parses metadata XML file and extracts compatibility information from it
         *
         * @param stream InputStream for the file to be parsed
         * @return metadata object
         * @throws XmlPullParserException thrown by the Android XMLPullParser
         * @throws IOException            same
         */
        public Metadata parse(InputStream stream) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration or its default.
                parser.setInput(stream, null);
                parser.nextTag();

                // The root must be <metadata>; anything else throws.
                parser.require(XmlPullParser.START_TAG, NAMESPACE, "metadata");

                // init
                Integer maxDaysUntilCheckin = 0;
                Map<String, String> supportedModels = new HashMap<String, String>();
                // checkCompatibility relies on the last key being the highest API level.
                Map<Integer, List<Integer>> supportedOsVersions = new TreeMap<Integer, List<Integer>>(); // treemap stores values ordered
                Integer stableAppVersion = 0;
                List<Integer> appVersions = new ArrayList<Integer>();

                // parse the XML
                while (parser.next() != XmlPullParser.END_TAG) {
                    // The loop ends at the first END_TAG reached here, which is </metadata>,
                    // because every child element is consumed through its own end tag.
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    // Stays 0 when the element is absent. Empty or non-numeric text throws
                    // NumberFormatException, which parseMetadata2 does not catch.
                    if (name.equals("MaxDaysUntilCheckin")) {
                        maxDaysUntilCheckin = Integer.valueOf(readTextElement(parser, "MaxDaysUntilCheckin"));
                    } else if (name.equals("SupportedDeviceModelList")) {
                        String str = readTextElement(parser, "SupportedDeviceModelList");
                        List<String> models = Arrays.asList(str.split("\\|")); // entries are given as model_id:audio_params, separated by '|'

                        // put the models in a HashMap
                        for (String model : models) {
                            // Example "modelA: 44100, 2048, 5|modelB:48000,4096,3" maps each model
                            // to its audio params. Entries without a colon are skipped, and a
                            // repeated model keeps its last entry.
                            String[] idVersionPair = model.split("\\s*:\\s*"); // White space before and after the colon will be removed automatically
                            if (idVersionPair.length >= 2) {
                                supportedModels.put(String.valueOf(idVersionPair[0]), String.valueOf(idVersionPair[1]));
                            }
                        }
                    } else if (name.equals("SupportedOSAppVersionMap")) {
                        // this will consist of two parts: Android API number and app versions that can be
                        // used with that
                        String[] pipeList = readTextElement(parser, "SupportedOSAppVersionMap").split("\\|");
                        // Entries look like "19:25,26|21:26,28", giving {19=[25, 26], 21=[26,
                        // 28]}. The pipe split does not trim, so spaces around '|' or an entry
                        // without a colon make parsing throw.
                        Map<Integer, List<Integer>> supportedOsVersionsInput = new HashMap<Integer, List<Integer>>();
                        for (String mapping : pipeList) {
                            // appVersions is shared across entries, so each one is stored as a
                            // copy. Storing the list itself would leave every API level with the
                            // last entry's versions.
                            appVersions.clear();
                            String[] osAppVersionsPair = mapping.split("\\s*:\\s*");
                            Integer apiNumber = Integer.valueOf(osAppVersionsPair[0]);
                            List<String> appVersionStrings = Arrays.asList(osAppVersionsPair[1].split("\\s*,\\s*"));
                            for (String versionStr : appVersionStrings) {
                                appVersions.add(Integer.valueOf(versionStr));
                            }
                            supportedOsVersionsInput.put(
                                    apiNumber,
                                    new ArrayList<Integer>(appVersions)
                            );
                        }
                        // A repeated element adds to earlier mappings, and an API level given
                        // again is replaced by the later list.
                        supportedOsVersions.putAll(supportedOsVersionsInput);
                    } else if (name.equals("NewestAppVersion")) {
                        stableAppVersion = Integer.valueOf(readTextElement(parser, "NewestAppVersion"));
                    } else {
                        skipTag(parser);
                    }
                }
                // check that we actually got something meaningful
                if (supportedModels.size() > 0 && supportedOsVersions.size() > 0) {
                    return new Metadata(maxDaysUntilCheckin, supportedModels, supportedOsVersions, stableAppVersion);
                }
            } finally {
                // Closes the stream on every path, including parse exceptions.
                stream.close();
            }
            Log.e(TAG, "Failed to create valid metadata object from XML");

            return null;
        }

    }


    /**
     * Parsed data structure from metadata XML.
     */
    public static class Metadata {
        /**
         * The maps and lists are kept as passed in; checkCompatibility sorts the version lists in
         * place.
         */
        public final Integer maxDaysUntilCheckin;
        public final Map<String, String> supportedModels;
        public final Map<Integer, List<Integer>> supportedOsVersions;

        public Metadata(Integer maxDaysUntilCheckin, Map<String, String> supportedModels, Map<Integer, List<Integer>> supportedOsVersions, Integer newestAppVersion) {
            this.maxDaysUntilCheckin = maxDaysUntilCheckin;
            this.supportedModels = supportedModels;
            this.supportedOsVersions = supportedOsVersions;
        }

    }

    public class MetadataDownloader extends AsyncTask<String, Boolean, String> {
        // Given a file name on the server, sets up a connection and gets an input stream.
        private InputStream openMetadataStream(String metadataUrl) throws MalformedURLException {
            // Built only to validate root_url. A malformed value throws MalformedURLException out
            // of this method, while every later failure returns null.
            new URL(context.getResources().getString(R.string.root_url));
            try {
                URL url2;
                try {
                    url2 = new URL(context.getResources().getString(R.string.root_url) + "/xml" + '/' + metadataUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    url2 = null;
                }
                // Up to three attempts. Only a SocketTimeoutException leads to another attempt; a
                // non-200 response returns null at once, and any other exception ends in the outer
                // catch.
                int tryCount = 3;
                // retry only on socket timeouts
                for (int i = 1; i <= tryCount; i++) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) (null != url2 ? url2.openConnection() : null);

                        // Timeout for reading InputStream set to 2000ms.
                        // Timeout for connection.connect() set to 5000ms.
                        if (null != connection) {
                            connection.setReadTimeout(2000);
                            connection.setConnectTimeout(5000);
                            connection.setRequestMethod("GET");
                            connection.setUseCaches(false);
                            connection.setDoInput(true);
                            connection.connect();

                            int response = connection.getResponseCode();
                            if (response == HttpURLConnection.HTTP_OK) {
                                // The caller owns the returned stream and must close it.
                                return connection.getInputStream();
                            }
                            connection.disconnect();
                        }
                        return null;
                    } catch (SocketTimeoutException e) {
                        // try again
                    }
                }
                return null;
            } catch (Exception e) {
                Log.e(TAG, "Failed to download metadata data");
                return null;
            }
        }

        // Downloads XML from given url (as string)
        private String downloadXml(String xmlUrl) throws IOException {
            InputStream stream = null;
            String xmlString = "";
            try {
                stream = openMetadataStream(xmlUrl);
                if (null != stream) {
                    xmlString = readStream(stream);
                }
            } finally {
                if (null != stream) {
                    stream.close();
                }
            }
            return xmlString;
        }

        @Override
        protected String doInBackground(String... urls) {
            // Returns "" when there is no connected network or the download fails; onPostExecute
            // treats "" as nothing received.
            String result = "";
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    result = downloadXml(urls[0]);
                } catch (IOException e) {
                    Log.e(TAG, "IOException in loadXmlFromNetwork()");
                    e.printStackTrace();
                    return "";
                }
            } else {
                return "";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String xmlString) {
            // got something from the server? try to parse and store it
            if (xmlString.length() > 0) {
                // Parse string data to XML and store the values
                storeMetadata(xmlString);

            } else {
                // The compatibility check still runs after a failure, falling back to stored or
                // bundled metadata.
                Log.i(TAG, "Failed to get valid metadata string from server");
            }
            // check compatibility with newly downloaded data
            checkCompatibility();
        }

    }

    /**
     * Parses only while metadata is null. Once it is set, this returns true for any input and
     * keeps the earlier object, so later strings are not parsed.
     */
    private boolean parseMetadata2(String xmlData) {

        if (metadata == null) {
            // Parse xml data
            InputStream stream = new ByteArrayInputStream(xmlData.getBytes());
            MetadataParser metadataParser = new MetadataParser();
            try {
                metadata = metadataParser.parse(stream);
            } catch (XmlPullParserException e) {
                Log.e(TAG, "Failed to parse the XML data in parseMetadataFromString()");
                return false;
            } catch (IOException e) {
                Log.e(TAG, "IOException in parseMetadata()");
                return false;
            }

            return (metadata != null); // check that we actually got out something
        } else {
            return true;
        }
    }

    // This will run 'readStream' to get the local metadata xml.
    private String readBundledMetadata() {
        String metadataString = "";

        // Get the assets.
        AssetManager assetManager = context.getResources().getAssets();

        String[] files = null;
        try {
            // Returns "" when listing the asset root fails or the file is absent.
            files = assetManager.list("");

        } catch (IOException e) {
            Log.e(TAG, "Failed to get asset file list.", e);
        }
        if (null == files) {
            return "";
        }
        List<String> assetNames = Arrays.asList(files);

        if (assetNames.contains("ANDROID_METADATA.xml")) {
            try {
                metadataString = readStream(assetManager.open("ANDROID_METADATA.xml"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return metadataString;
    }

    // Gets stored metadata or the local bundled version.
    private String getStoredMetadata() {

        SharedPreferences sharedPref = context.getSharedPreferences("Aina", Context.MODE_PRIVATE);
        // Metadata saved by storeMetadata takes precedence over the bundled asset.
        String metadataString = sharedPref.getString("appMetadata", "");

        // if no metadata found, use the bundled one
        if (metadataString.length() == 0) {
            metadataString = readBundledMetadata();
        }
        // Read even when the bundled file is used, so it stays 0 if nothing was ever stored.
        lastUpdated = sharedPref.getLong("appMetadataLastUpdated", 0);
        return metadataString;
    }

    private void storeMetadata(String metadataString) {

        // this will check we have valid metadata data, if not it will exit
        if (!parseMetadata2(metadataString)) {
            return;
        }

        // Store xml data in SharedPref (will remain after app closure)
        SharedPreferences sharedPref = context.getSharedPreferences("Aina", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // apply updates the in-memory preferences immediately, so getStoredMetadata, called next
        // from onPostExecute through checkCompatibility, sees the new timestamp.
        editor.putString("appMetadata", metadataString);
        editor.putLong("appMetadataLastUpdated", System.currentTimeMillis());
        editor.apply();
    }

    public void clearStoredMetadata() {
        SharedPreferences sharedPref = context.getSharedPreferences("Aina", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Only the XML string is removed; the timestamp, the parsed metadata and the cached result
        // stay.
        editor.remove("appMetadata");
        editor.apply();
    }


    /**
     * The result arrives through onPostExecute, which calls checkCompatibility.
     */
    public void startDownload() {
        // start downloading the metadata xml file asynchronously
        downloadTask = new MetadataDownloader().execute("ANDROID_METADATA_SERVER.xml");
    }

    // returns true if the app version is in the list of supported versions for this OS/device,
    // caches result locally
    public boolean checkCompatibility() {
        // stop the download if it is still running
        if (null != downloadTask) {
            // Cancelling an unfinished task prevents its onPostExecute, so a check made before the
            // download completes uses only stored or bundled data.
            downloadTask.cancel(true); // if running
        }

        // Every later call returns the first result without sending a message again.
        if (checked) {
            return supported;
        }

        // get stored metadata, and if this doesn't work, abort
        String storedMetadata = getStoredMetadata();

        // When metadata was already set by a download, the stored string is not parsed.
        if (!parseMetadata2(storedMetadata)) {
            sendResult("ERROR_METADATA_CHECK_FAILED", -1);
            checked = true;
            return supported;
        }

        // got here --> metadata info should now be available
        // check Metadata object valid
        if (null == metadata) {
            checked = true;
            return supported;
        }

        // is check value expired?
        long maxTimeTillCheckIn = (long) metadata.maxDaysUntilCheckin * 24 * 60 * 60 * 1000;
        if (System.currentTimeMillis() > lastUpdated + maxTimeTillCheckIn) {
            sendResult("ERROR_EXPIRED_SERVER_CHECKIN", -1);
            checked = true;
            return supported;
        }

        // With API keys {19, 21}, level 23 reports ERROR_UNSUPPORTED_OS_NEW while 20 reports
        // ERROR_UNSUPPORTED_OS_OLD, because any unlisted level not above the highest key counts as
        // too old.
        int apiVersionNumber = Build.VERSION.SDK_INT;

        // check current device
        if (metadata.supportedModels.containsKey(Build.MODEL)) {
            // Audio params for a listed model are applied before the OS and version checks,
            // whatever their outcome.
            applyAudioParams(metadata.supportedModels.get(Build.MODEL));
        }

        // this needs to be available
        Map<Integer, List<Integer>> supportedOsVersions = metadata.supportedOsVersions;

        // we need both OS version and a matching installed version to be in the list to be let through
        if (supportedOsVersions.containsKey(apiVersionNumber)) {
            // Sorting ascending in place puts the highest version last. For example, [30, 26]
            // becomes [26, 30], and 30 > 28 reports an available update.
            List<Integer> supportedVersions = metadata.supportedOsVersions.get(apiVersionNumber);

            // lowest first
            Collections.sort(supportedVersions);

            // before checking anything else, the app version (28) must be on the supported list
            if (supportedVersions.contains(28)) {
                // This is the only place supported becomes true; every error path leaves it false.
                supported = true;
            } else {
                // does a supported newer version exist?
                int highestSupported = supportedVersions.get(supportedVersions.size() - 1);
                if (highestSupported > 28) {
                    sendResult("ERROR_UNSUPPORTED_APP_VERSION_UPDATE_AVAILABLE", -1);
                } else {
                    sendResult("ERROR_UNSUPPORTED_APP_VERSION", -1);
                }
            }
        } else {
            // a supported version isn't available, check if the device is too new or too old to be
            // usable with this app
            if (apiVersionNumber > (int) metadata.supportedOsVersions.keySet().toArray()[metadata.supportedOsVersions.size() - 1]) {
                // yes, too new
                sendResult("ERROR_UNSUPPORTED_OS_NEW", -1);
            } else {
                // no, too old
                sendResult("ERROR_UNSUPPORTED_OS_OLD", -1);
            }
        }

        // either way, consider the check done now
        checked = true;

        return supported;
    }

    /**
     * Sends what=3 with a (message, progress) Pair as obj. Errors always carry -1, and nothing is
     * sent without a messenger.
     */
    void sendResult(String message, double progress) {
        if (null != messenger) {
            try {
                messenger.send(
                        Message.obtain(null, 3,
                                Pair.create(message, progress))
                );
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
