/*
 * Shows a help document in a WebView, choosing it from the test type and test mode the launching
 * intent carries. The orientation is fixed from a boolean resource. The back button finishes with
 * a cancelled result and a slide-out animation. The document URL comes from formatting a resource
 * template with a name picked by the switch.
 */
package com.alveren.aina;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alveren.aina.production.R;

import java.util.Locale;

import device.protocol.TestType;

public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is locked from a resource flag rather than following the sensor.
        if (getResources().getBoolean(R.bool.portrait_mode))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.help_activity);

        // Both extras are keyed by the simple class name of their type, so callers must put them
        // under the same keys; a missing extra reads as null.
        TestType testType = (TestType) getIntent().getSerializableExtra(TestType.class.getSimpleName());
        TestType.TestMode mode =
                (TestType.TestMode) getIntent().getSerializableExtra
                        (TestType.TestMode.class.getSimpleName());
        TextView titleTextView = findViewById(R.id.tvTitle);
        titleTextView.setText(R.string.help_title);

        ImageButton backButton = findViewById(R.id.btnBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                // Called right after finish so the given animations replace the default exit
                // transition.
                overridePendingTransition(R.anim.scale_up_enter, R.anim.slide_out_to_right);
            }
        });

        WebView webView = findViewById(R.id.wvHelp);
        // Overview mode with a wide viewport fits the page to the screen width, and the built-in
        // zoom controls let the user enlarge it.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Pick the help document name for the selected test
        String helpFileName;
        switch (testType) {
            case A1C2:
                // Only A1C2 depends on the mode: A1C_AUTOMATED gives "A1C2_automated", A1C_XS
                // gives "A1C2_XS", and any other mode, including a null one, gives "A1C2".
                if (mode == TestType.TestMode.A1C_AUTOMATED) {
                    helpFileName = "A1C2_automated";
                }
                else {
                    if (mode == TestType.TestMode.A1C_XS) {
                        helpFileName = "A1C2_XS";
                    }
                    else {
                        helpFileName = "A1C2";
                    }
                }
                break;
            case BETACHEK:
            case ACON_HB:
                // The enum constant name is the file name, e.g. ACON_HB gives "ACON_HB".
                helpFileName = testType.name();
                break;
            case PTS_CHOL:
            case PTS_HDL:
            case PTS_TRIG:
                // The three lipid tests share one document whose name comes from resources.
                helpFileName = getString(R.string.lipid_help_pdf_name);
                break;
            default:
                // Any other test type leaves the name empty, so the template's placeholder is
                // filled with nothing.
                helpFileName = "";
        }
        String helpUrl =
                    String.format(Locale.US, getString(R.string.help_pdf_file), helpFileName);
        webView.loadUrl(helpUrl);
    }
}
