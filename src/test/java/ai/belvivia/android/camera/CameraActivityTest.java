package ai.belvivia.android.camera;

import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.profile.ProfileActivity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Capture or pick, copy into Pictures/BelviVia/Media, square crop, preview, result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() throws Exception {
        System.setProperty("camera.picture", TestSupport.picture(400, 300, 0x503C28).getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("camera.picture");
    }

    // The profile's camera button, a capture, the square crop and Confirm hand the caller the saved photo.
    @Test
    public void captureCropAndConfirmReturnThePhotoPath() throws Exception {
        CameraActivity camera = openFromProfile(BOTH);
        PreviewActivity preview = answerPreview(camera, capture(camera), R.id.confirm_media_result);

        assertNotNull(((ImageView) preview.findViewById(R.id.imageView)).getDrawable());
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        File photo = new File(shadowOf(camera).getResultIntent().getStringExtra("file_path_arg"));
        assertEquals(media(), photo.getParentFile());
        Bitmap saved = decode(Uri.fromFile(photo));
        assertEquals(300, saved.getWidth());
        assertEquals(300, saved.getHeight());
    }

    // A pick of 10 MB or more, or one that can't be opened, is refused with a Toast; a fitting one
    // is copied, reduced, into Media and cropped.
    @Test
    public void tooLargeOrUnreadablePickIsRefusedAndAFittingOneIsCropped() throws Exception {
        CameraActivity camera = openFromProfile(BOTH);
        File large = File.createTempFile("large", ".jpg");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            file.setLength(CameraFragment.FILE_SIZE_LIMIT);
        }
        pick(camera, large);
        assertEquals("The selected image is too large. Please choose another image.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(camera).getNextStartedActivityForResult());
        assertFalse(camera.isFinishing());

        pick(camera, new File(large.getParentFile(), "missing.jpg"));
        assertEquals("Error opening image. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(camera).getNextStartedActivityForResult());

        pick(camera, TestSupport.picture(2048, 1536, 0xC0A080));
        Intent crop = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(1024, decode((Uri) crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getWidth());
        assertEquals(1, media().list().length);
    }

    // Retake deletes the previewed photo, keeps the camera open and a new capture works.
    @Test
    public void retakeDeletesThePhotoAndCapturesAgain() throws Exception {
        CameraActivity camera = openFromProfile(BOTH);
        Intent previewIntent = capture(camera);
        answerPreview(camera, previewIntent, R.id.retake_media);

        assertEquals("Retake", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(previewIntent.getStringExtra(PreviewActivity.FILE_PATH_ARG)).exists());
        assertFalse(camera.isFinishing());
        assertEquals(PreviewActivity.class.getName(), capture(camera).getComponent().getClassName());
    }

    // Cancel deletes the previewed photo and returns nothing to the caller.
    @Test
    public void cancelDeletesThePhoto() throws Exception {
        CameraActivity camera = openFromProfile(BOTH);
        Intent previewIntent = capture(camera);
        answerPreview(camera, previewIntent, R.id.cancel_media_action);

        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(previewIntent.getStringExtra(PreviewActivity.FILE_PATH_ARG)).exists());
        assertFalse(camera.isFinishing());
        assertNull(shadowOf(camera).getResultIntent());
    }

    // Without camera permission a tap asks for it: a denial shows "Sorry!", a grant goes on to ask for storage.
    @Test
    public void cameraPermissionDenialWarnsAndGrantAsksForStorage() throws Exception {
        CameraActivity camera = openFromProfile();
        answerPermission(camera, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Sorry!", title.getText().toString());

        answerPermission(camera, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requested(shadowOf(camera).getNextStartedActivityForResult().intent));
    }

    /**
     * Answers the CameraActivity the caller started for a result as a user would (capture, square
     * crop, Confirm) and hands its result back to the caller; returns the photo's path.
     */
    public static String takePhoto(Activity caller) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        CameraActivity camera = openCamera(request.intent, BOTH);
        answerPreview(camera, capture(camera), R.id.confirm_media_result);
        shadowOf(caller).receiveResult(request.intent, shadowOf(camera).getResultCode(),
                shadowOf(camera).getResultIntent());
        TestSupport.idle();
        return shadowOf(camera).getResultIntent().getStringExtra("file_path_arg");
    }

    /** Opens the camera with the profile's camera button on a phone that granted these permissions. */
    private static CameraActivity openFromProfile(String... granted) throws Exception {
        TestSupport.signIn("ada");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.camera_button).performClick();
        return openCamera(shadowOf(profile).getNextStartedActivityForResult().intent, granted);
    }

    /** Builds the camera from the caller's intent on a phone that granted these permissions. */
    private static CameraActivity openCamera(Intent intent, String... granted) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        TestSupport.mountStorage();
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    /** Taps the camera button, checks it asks for the permission and answers as the user would. */
    private static void answerPermission(CameraActivity camera, String permission, int answer) {
        camera.findViewById(R.id.camera_button).performClick();
        Intent request = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{permission}, requested(request));
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        shadowOf(camera).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
        TestSupport.idle();
    }

    private static String[] requested(Intent request) {
        return request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    /** Takes a picture, answers uCrop as it would (a 1:1 crop written to its output Uri), returns the preview intent. */
    private static Intent capture(CameraActivity camera) throws Exception {
        camera.findViewById(R.id.camera_button).performClick();
        TestSupport.waitUntil(() -> shadowOf(camera).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        Bitmap source = decode((Uri) crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        int side = Math.min(source.getWidth(), source.getHeight());
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(source, 0, 0, side, side).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        TestSupport.idle();
        return shadowOf(camera).getNextStartedActivityForResult().intent;
    }

    /** Opens the preview from its intent, taps the button and hands its result to the camera. */
    private static PreviewActivity answerPreview(CameraActivity camera, Intent intent, int button) {
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        preview.findViewById(button).performClick();
        assertTrue(preview.isFinishing());
        shadowOf(camera).receiveResult(intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        TestSupport.idle();
        return preview;
    }

    /** Taps Gallery and answers the picker with the file, as the system picker would. */
    private static void pick(CameraActivity camera, File file) {
        camera.findViewById(R.id.gallery_button).performClick();
        Intent picker = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestSupport.idle();
    }

    private static Bitmap decode(Uri uri) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static File media() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BelviVia/Media");
    }
}
