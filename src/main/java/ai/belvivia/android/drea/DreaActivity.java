/*
 * Shows either the conversation fragment or the upload fragment in R.id.container, chosen by the
 * "dreaAction" intent extra. The base context is wrapped so the Calligraphy library can apply its
 * fonts.
 */
package ai.belvivia.android.drea;

import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DreaActivity extends AppCompatActivity {

    private static final String DREA_FRAGMENT_TAG = "drea_fragment";
    private static final String DREA_UPLOAD_FRAGMENT_TAG = "drea_upload_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drea);

        // A missing extra makes this switch on null and throw NullPointerException; any other
        // unlisted value finishes the activity without showing a fragment.
        switch (getIntent().getStringExtra("dreaAction")) {
            case "conversation":
                // On recreation onCreate runs again, so replace swaps out any restored fragment
                // for a new one instead of stacking a second one.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new DreaFragment(), DREA_FRAGMENT_TAG).commit();
                break;
            case "upload":
                // The upload fragment is given the user returned by BelviVia.fetchCurrentUser at
                // the moment of creation.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, DreaUploadFragment.newInstance(BelviVia.fetchCurrentUser()), DREA_UPLOAD_FRAGMENT_TAG).commit();
                break;
            default:
                finish();

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping happens in attachBaseContext so that every view this activity inflates goes
        // through the wrapped context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
