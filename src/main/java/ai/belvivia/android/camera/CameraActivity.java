/*
 * Hosts the camera screen and returns the photo path the camera fragment reports as a RESULT_OK
 * result. The launch intent can carry an optional user in a "user" bundle and a "startedForResult"
 * flag, and both are passed to the fragment when it is created.
 */
package ai.belvivia.android.camera;

import ai.belvivia.android.R;
import ai.belvivia.android.model.User;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CameraActivity extends AppCompatActivity implements CameraFragment.Interface {
    public static final String FILE_PATH_ARG = "file_path_arg";
    private static final String CAMERA_FRAGMENT_TAG = "camera_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_camera2);

        User user = null;
        // The user comes inside a nested bundle under "user", and without that bundle the fragment
        // gets a null user.
        Bundle bundle = getIntent().getBundleExtra("user");
        if (bundle != null) {
            user = bundle.getParcelable("user");
        }

        // This is false when the caller did not set the extra.
        boolean isStartedForResult = getIntent().getBooleanExtra("startedForResult", false);

        // Add camera fragment to the view container
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container,
                        CameraFragment.newInstance(isStartedForResult, user),
                        CAMERA_FRAGMENT_TAG)
                .commit();
    }

    /**
     * CameraFragment calls this through its Interface, and the activity then closes with the path
     * under FILE_PATH_ARG.
     */
    @Override
    public void onDeliverResult(String filePath) {
        Intent data = new Intent();
        data.putExtra(FILE_PATH_ARG, filePath);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the context lets Calligraphy apply its fonts to the views inflated here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
