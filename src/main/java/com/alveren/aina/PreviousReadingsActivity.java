/*
 * Lists stored readings for the test type the launching intent carries. A formatted header names
 * the test. The back button finishes with a cancelled result and a slide-out animation. When the
 * adapter holds no readings, a message is shown and the list is left without an adapter.
 */
package com.alveren.aina;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alveren.aina.production.R;

import java.util.Locale;

import adapter.ReadingsAdapter;

import device.protocol.TestType;

public class PreviousReadingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_mode))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.previous_readings_activity);

        // The test type is read under its simple class name, the same key the help screen uses.
        TestType testType = (TestType) getIntent().getSerializableExtra(TestType.class.getSimpleName());
        TextView titleTextView = findViewById(R.id.tvTitle);
        titleTextView.setText(R.string.previous_readings_title);
        TextView readingsHeader = findViewById(R.id.tvReadingHeader);
        // The header template is filled with the localized display name of the test type.
        String header = String.format(Locale.US, getString(R.string.previous_readings_header),
                                      getString(testType.getDisplayStringRes()));
        readingsHeader.setText(header);

        ImageButton backButton = findViewById(R.id.btnBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.scale_up_enter, R.anim.slide_out_to_right);
            }
        });

        ListView listView = findViewById(R.id.lvReadingsList);
        // The adapter is built from the test type, so its count is known before it is attached.
        ReadingsAdapter adapter = new ReadingsAdapter(getBaseContext(),
                                                      R.layout.previous_readings_item, testType);
        // An empty adapter is never attached; the hidden "no readings" message is made visible
        // instead.
        if (adapter.getCount() == 0)
            findViewById(R.id.tvNoReadingsMessage).setVisibility(View.VISIBLE);
        else
            listView.setAdapter(adapter);
    }
}
