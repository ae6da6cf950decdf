/*
 * Shows a saved image file and reports the user's choice back to the launcher through
 * RESPONSE_CODE_ARG. The launch intent from newPreviewIntent carries the file path, which onCreate
 * reads and displays. Confirm returns the path as well, while retake, cancel and back delete the
 * file first.
 */
package ai.belvivia.android.camera;

import ai.belvivia.android.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "PreviewActivity";

    public static final String FILE_PATH_ARG = "file_path_arg";
    private String mPreviewFilePath;
    private ImageView mPreviewImageView;

    public static final String RESPONSE_CODE_ARG = "response_code_arg";

    /**
     * CameraFragment acts on confirm and only shows a toast for retake and cancel.
     */
    public static final int ACTION_CONFIRM = 900;
    public static final int ACTION_RETAKE = 901;
    public static final int ACTION_CANCEL = 902;


    public static Intent newPreviewIntent(Context context, String filePath) {

        return new Intent(context, PreviewActivity.class).putExtra(FILE_PATH_ARG, filePath);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        mPreviewImageView = (ImageView) findViewById(R.id.imageView);

        View confirmView = findViewById(R.id.confirm_media_result);
        View retakeView = findViewById(R.id.retake_media);
        View cancelView = findViewById(R.id.cancel_media_action);


        // Each button may be missing from the layout, and a missing one is skipped.
        if (confirmView != null) {
            confirmView.setOnClickListener(this);
        }

        if (retakeView != null) {
            retakeView.setOnClickListener(this);
        }

        if (cancelView != null) {
            cancelView.setOnClickListener(this);
        }

        // getExtras() is null when the intent has no extras, so start this activity through
        // newPreviewIntent.
        mPreviewFilePath = getIntent().getExtras().getString(FILE_PATH_ARG);

        showImagePreview();
    }

    private void showImagePreview() {
        mPreviewImageView.setImageURI(Uri.parse(mPreviewFilePath));
    }

    @Override
    public void onClick(View view) {
        Intent data = new Intent();
        if (view.getId() == R.id.confirm_media_result) {
            data.putExtra(RESPONSE_CODE_ARG, ACTION_CONFIRM)
                    .putExtra(FILE_PATH_ARG, mPreviewFilePath);
        } else if (view.getId() == R.id.retake_media) {
            deleteMediaFile();
            data.putExtra(RESPONSE_CODE_ARG, ACTION_RETAKE);
        } else if (view.getId() == R.id.cancel_media_action) {
            deleteMediaFile();
            data.putExtra(RESPONSE_CODE_ARG, ACTION_CANCEL);
        }
        // Every click returns RESULT_OK, and the choice lives only in RESPONSE_CODE_ARG. A view
        // matching none of the ids sends no code, so CameraFragment reads 0 and shows its
        // unknown-error toast.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back finishes without setResult, so the caller gets a canceled result and ignores it.
        super.onBackPressed();
        deleteMediaFile();
    }

    private boolean deleteMediaFile() {
        File mediaFile = new File(mPreviewFilePath);
        return mediaFile.delete();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
