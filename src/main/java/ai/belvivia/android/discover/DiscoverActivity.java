/*
 * Shows the discover layout and fills its container with the fragment under a fixed tag, after the
 * base context has been wrapped for fonts.
 */
package ai.belvivia.android.discover;

import ai.belvivia.android.R;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts DiscoverFragment in R.id.container. The fragment handles its own clicks.
 */
public class DiscoverActivity extends AppCompatActivity {

    private static final String DISCOVER_FRAGMENT_TAG = "discover_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);

        // Runs on every onCreate, including after recreation, so any fragment restored into the
        // container is swapped for a new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new DiscoverFragment(), DISCOVER_FRAGMENT_TAG).commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before onCreate inflates the layout, so the views pick up Calligraphy's fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
