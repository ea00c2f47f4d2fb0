/*
 * Shows the test selection menu as a list backed by MenuAdapter, returns the tapped row to the
 * caller as an activity result, then closes.
 */
package com.alveren.aina;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alveren.aina.production.R;

import adapter.MenuAdapter;

public class TestSelectActivity extends Activity {
    public static final String TAG = TestSelectActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The screen orientation is locked according to a boolean resource, the same way as on the
        // settings screen.
        if (getResources().getBoolean(R.bool.portrait_mode)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.menu_activity);

        // Title
        TextView title = findViewById(R.id.tvTitle);
        title.setText(R.string.test_select_title);
        // Back Button
        ImageButton btnBack = findViewById(R.id.btnBack);
        // The back button from the shared menu layout is hidden, so this screen offers no
        // on-screen back.
        btnBack.setVisibility(View.GONE);

        // Menu list
        ListView menuList = findViewById(R.id.lvMenuList);
        MenuAdapter adapter = new MenuAdapter(this, R.layout.menu_item);
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // Example: tapping the third row returns 2 under both key_position and
                // key_test_type_id, with RESULT_OK.
                Intent data = new Intent();
                // The position is also passed as the test type id
                data.putExtra("key_position", position);
                data.putExtra("key_test_type_id", position);
                setResult(RESULT_OK, data);
                finish();
                // An enter animation of 0 means none; only the exit slide to the left plays.
                overridePendingTransition(0, R.anim.slide_out_to_left);
            }
        });
    }
}
