package ai.belvivia.android.camera;

import ai.belvivia.android.BelviViaApiClient;
import ai.belvivia.android.BelviViaApiInterface;
import ai.belvivia.android.R;
import ai.belvivia.android.auth.MagicProfileResponse;
import ai.belvivia.android.feed.FeedActivity;
import ai.belvivia.android.model.User;
import ai.belvivia.android.utils.FileHelper;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.firebase.firestore.FirebaseFirestore;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Gesture;
import com.otaliastudios.cameraview.GestureAction;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Captures or picks a photo and stores a copy under Pictures/<app_name>/Media. It then crops the
 * photo to a square and shows a preview. A confirmed preview is either returned to the host or
 * uploaded.
 */
public class CameraFragment extends Fragment {
    private static final int REQUEST_CHOOSE_PHOTO = 901;
    private static final int REQUEST_CROP_PHOTO = 801;
    private static final int REQUEST_PREVIEW_CODE = 1001;
    private static final String TAG = "CameraFragment";
    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes. A picked image at or above this size is refused in
     * getImageCopyPath.
     */
    public static final int FILE_SIZE_LIMIT = 1024 * 1024 * 10; //10MB
    private boolean mIsResponseRequired = false;
    private User mCurrentUser;

    // This is a handle to our CameraView view.
    private
    CameraView mCameraView;

    /*  Camera Android permission request numbers */
    private final int MY_PERMISSION_REQUEST_CAMERA = 44;
    private final int MY_PERMISSION_REQUEST_STORAGE = 50;
    private Interface mListener;

    public CameraFragment() {
    }


    /**
     * When isResponseRequired is false, a confirmed photo goes to pushEncodedImage. That method
     * reads the user's id, username and gender, so user must then be non-null.
     */
    public static CameraFragment newInstance(boolean isResponseRequired, User user) {
        CameraFragment f = new CameraFragment();
        f.mIsResponseRequired = isResponseRequired;
        f.mCurrentUser = user;
        return f;

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        mCameraView = (CameraView) view.findViewById(R.id.camera_view);
        mCameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM); // Pinch to zoom!
        mCameraView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER); // Tap to focus!
        // A long tap captures directly and lands in onPictureTaken, the same as the camera button.
        mCameraView.mapGesture(Gesture.LONG_TAP, GestureAction.CAPTURE); // Long tap to shoot!
        mCameraView.addCameraListener(new CameraListener() {
            @Override public void onPictureTaken(byte[] picture) {
                super.onPictureTaken(picture);

                CameraUtils.decodeBitmap(picture, new CameraUtils.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {

                        // Mirror the picture horizontally
                        Matrix m = new Matrix();
                        // A negative x scale mirrors the image left to right. createBitmap keeps
                        // the original width and height.
                        m.preScale(-1, 1);
                        Bitmap bOutput = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                bitmap.getHeight(), m, true);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Quality 30 out of 100 keeps the saved file small. These bytes are
                        // written as they are, with no further reduction.
                        bOutput.compress(Bitmap.CompressFormat.JPEG, 30, stream);

                        byte[] reducedData = stream.toByteArray();

                        try {
                            // Closing a ByteArrayOutputStream has no effect, so the ignored
                            // exception loses nothing.
                            stream.close();
                        } catch (IOException ioe) {
                        }

                        // The file is written off the UI thread. The resulting path reaches
                        // cropImage in onPostExecute.
                        SavePhotoTask savePhoto = new SavePhotoTask();
                        savePhoto.execute(reducedData);
                    }
                });
            }
        });

        view.findViewById(R.id.gallery_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions(getActivity(), Action.GALLERY);
            }
        });

        view.findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions(getActivity(), Action.CAMERA);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Interface, or this cast throws ClassCastException at attach
        // time.
        mListener = (Interface) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mListener is null after detach, so onDeliverResult may only be reached while attached.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is open only between onResume and onPause. onDestroy releases it for good.
        mCameraView.start(); // Start!
    }

    @Override
    public void onPause() {
        super.onPause();
        mCameraView.stop(); // Stop!
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCameraView.destroy(); // Don't forget to destroy!
    }

    enum Action {
        CAMERA, GALLERY
    }

    /**
     * Camera permission is requested first, and storage only once camera is granted. The action
     * runs only when both are held. If either is missing, this call only sends a request, and the
     * action waits for the next call.
     */
    public void checkPermissions(Activity activity, Action method) {
        boolean camera = false;
        boolean storage = false;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_REQUEST_CAMERA);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            camera = true;
        }

        if (camera) {
            // if storage permission is not granted, request the permission
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_STORAGE);
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                storage = true;
            }
        }

        if (camera && storage) {
            switch (method) {
                case GALLERY:
                    // Any app that serves images can answer this. Its content Uri comes back in
                    // getData under REQUEST_CHOOSE_PHOTO.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");

                    startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                    break;

                case CAMERA:
                    // The picture arrives asynchronously in the CameraListener set up in
                    // onCreateView.
                    mCameraView.capturePicture();

                    break;
            }
        }

    }

    /**
     * getOutputMediaFolderPath returns the absolute path of the folder where images are stored.
     * If the folder does not exist in the local storage it is created.
     *
     * @return - the absolute path of the folder, or null if it is not available
     */
    private String getOutputMediaFolderPath(String type) {
        // "NewLook" selects the NewLook subfolder, and any other value selects Media, e.g.
        // Pictures/<app_name>/Media. Returns null, after a Toast, when storage is not mounted or a
        // folder cannot be created.
        String imagePath = null;
        //make sure the user has mounted the external drive
        if (isExternalStorageAvailable()) {
            //define the app storage folder in the device's native gallery
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getActivity().getString(R.string.app_name));
            //if the above folder is not present, create it
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                Toast.makeText(getActivity(), "Failed to make root directory", Toast.LENGTH_SHORT).show();
            } else {
                switch (type) {
                    case "NewLook":
                        mediaStorageDir = new File(mediaStorageDir, "NewLook");
                        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                            Toast.makeText(getActivity(), "Failed to make NewLook directory", Toast.LENGTH_SHORT).show();
                            return imagePath;
                        }
                        break;
                    default:
                        mediaStorageDir = new File(mediaStorageDir, "Media");
                        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                            Toast.makeText(getActivity(), "Failed to make Media directory", Toast.LENGTH_SHORT).show();
                            return imagePath;
                        }
                        break;
                }

                imagePath = mediaStorageDir.getAbsolutePath();
            }
        }

        //if we failed to create a directory to store the selected file return null
        //caller should take this situation into account
        return imagePath;
    }

    /**
     * Checks if an external media is available and returns true if available and false otherwise.
     *
     * @return - true if the external drive for the app's storage is available
     */
    private boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts. A read-only mount is treated as unavailable.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }

    /**
     * cropImage is used to initiate the Crop intent on a photo.
     * The result is handled in onActivityResult in this fragment.
     *
     * @param mediaAbsoluteFilePath - absolute path file on the device's storage
     *                              where the selected photo is located
     */
    private void cropImage(String mediaAbsoluteFilePath) {
        // The authority must match a FileProvider declared for the app. A file outside that
        // provider's configured paths makes getUriForFile throw IllegalArgumentException.
        Uri imageSourceUri = FileProvider.getUriForFile(
                getContext(), "ai.belvivia.android.provider",
                new File(mediaAbsoluteFilePath));
        Log.e("CAMERA", "URI: " + imageSourceUri);

        // A single fixed cache file, overwritten by every crop.
        Uri imageDestionationUri = Uri.fromFile(new File(getContext().getCacheDir(), "cropped.jpg"));
        UCrop uCrop = UCrop.of(imageSourceUri, imageDestionationUri);
        UCrop.Options options = new UCrop.Options();
        // Freestyle cropping is disabled and the ratio is fixed at 1:1, so every crop is square.
        options.setFreeStyleCropEnabled(false);
        options.withAspectRatio(1, 1);
        options.setToolbarColor(ActivityCompat.getColor(getContext(), R.color.colorPrimary));
        options.setStatusBarColor(ActivityCompat.getColor(getContext(), R.color.colorPrimary));
        options.setActiveWidgetColor(ActivityCompat.getColor(getContext(), R.color.colorPrimary));

        uCrop.withOptions(options);
        // Starting through the fragment sends the result to this fragment's onActivityResult with
        // REQUEST_CROP_PHOTO.
        uCrop.start(getContext(), this, REQUEST_CROP_PHOTO);
    }


    private void displayImagePreview(String filePath) {
        Intent intent = PreviewActivity.newPreviewIntent(getContext(), filePath);
        startActivityForResult(intent, REQUEST_PREVIEW_CODE);
    }

    /**
     * Handles the results of the crop, the file picker and the preview screen.
     * A picked image is copied into the app's storage folder and cropped, a cropped image
     * is previewed, and a confirmed preview is either delivered to the host or uploaded.
     *
     * @param requestCode - the code of the request that produced the result
     * @param resultCode  - whether the request completed or was canceled
     * @param data        - the result data of the request
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result is ignored, including a back press in the preview or crop screens.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case REQUEST_CROP_PHOTO:
                    Uri resultUri = UCrop.getOutput(data);
                    // The cropped cache file is copied again into the Media folder under a fresh
                    // timestamp name. Preview and upload both use that copy.
                    String absoluteUserFilePath = getImageCopyPath(resultUri);

                    // Null when the copy could not be made.
                    if (absoluteUserFilePath != null) {
                        displayImagePreview(absoluteUserFilePath);
                    }
                    break;

                case REQUEST_CHOOSE_PHOTO:
                    if (data == null) {
                        //Display an error
                        Toast.makeText(getActivity(), "No data was received.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Uri selectedFileUri = data.getData();
                    // The picked content is first copied into a local file, because cropImage
                    // needs a file path for FileProvider.
                    absoluteUserFilePath = getImageCopyPath(selectedFileUri);
                    // Null when the image was refused or could not be opened; a Toast has said so.
                    if (absoluteUserFilePath != null) {
                        cropImage(absoluteUserFilePath);
                    }

                    break;

                case REQUEST_PREVIEW_CODE:
                    // 0 matches none of PreviewActivity's codes and falls through to the
                    // unknown-error Toast.
                    int responseCode = data.getIntExtra(PreviewActivity.RESPONSE_CODE_ARG, 0);
                    switch (responseCode) {
                        case PreviewActivity.ACTION_CONFIRM:
                            if (mIsResponseRequired) {
                                mListener.onDeliverResult(data.getStringExtra(PreviewActivity.FILE_PATH_ARG));
                            } else {
                                pushEncodedImage(data.getStringExtra(PreviewActivity.FILE_PATH_ARG));
                            }
                            break;
                        case PreviewActivity.ACTION_CANCEL:
                            Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
                            break;
                        // PreviewActivity has already deleted the file on retake and cancel. Here
                        // only a Toast is shown, and the camera stays open.
                        case PreviewActivity.ACTION_RETAKE:
                            Toast.makeText(getActivity(), "Retake", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getActivity(), "Unknown error, please try again.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * This is the callback that is called when a permission request is answered by the user
     * In case the permission is denied a dialog notifies the user about the impact of the denial.
     *
     * @param requestCode  - the code that identifies the permission that was requested
     * @param permissions  - what permissions were required
     * @param grantResults - permission grants
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE: {
                // An empty grantResults means the request was interrupted, and it is treated as a
                // denial. A storage grant re-enters checkPermissions with GALLERY.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions(getActivity(), Action.GALLERY);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(" Your permission is needed to save the photos taken with this device in memory.")
                            .setTitle("Oops!")
                            .setPositiveButton("Ok", null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                return;
            }

            case MY_PERMISSION_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A camera grant re-enters checkPermissions with CAMERA. That call then asks
                    // for storage if it is still missing.
                    checkPermissions(getActivity(), Action.CAMERA);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("You cannot post any photos without granting the app permission to use the camera.")
                            .setTitle("Sorry!")
                            .setPositiveButton("Ok", null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
            }
        }
    }

    /**
     * Copies the image behind uri, reduced by FileHelper, into the Media folder as
     * IMG_<yyyyMMdd_HHmmss>.jpg and returns its absolute path. Returns null when the image is too
     * large, cannot be opened or cannot be written.
     */
    private String getImageCopyPath(Uri uri) {

        String imagePath = null;
        InputStream imageInputStream = null;

        try {
            imageInputStream = getActivity().getContentResolver().openInputStream(uri);

            assert imageInputStream != null;

            // The limit is checked against available(), which is the byte count the stream reports
            // as readable without blocking.
            int fileSize = imageInputStream.available();
            // The comparison is >=, so a file of exactly FILE_SIZE_LIMIT bytes is also refused.
            if (fileSize >= FILE_SIZE_LIMIT) {
                //display message
                Toast.makeText(getActivity(), "The selected image is too large. Please choose another image.", Toast.LENGTH_LONG).show();
                return imagePath;
            }

            byte[] fileBytes = FileHelper.getByteArrayFromFile(getActivity(), uri);
            fileBytes = FileHelper.reduceImageForUpload(fileBytes);

            Date now = new Date();
            String imageTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(now);

            //get the path to the folder where the image will be saved
            imagePath = getOutputMediaFolderPath("Media") + File.separator;
            File photo = new File(imagePath + "IMG_" + imageTimeStamp + ".jpg");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(photo);
                fos.write(fileBytes);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            imagePath = photo.getAbsolutePath();
        } catch (FileNotFoundException e) {
            Toast.makeText(getActivity(), "Error opening image. Please try again.", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(getActivity(), "Error opening image. Please try again.", Toast.LENGTH_LONG).show();
        } finally {
            try {
                // Null when the image could not be opened.
                if (imageInputStream != null) {
                    imageInputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return imagePath;
    }

    /**
     * Implemented by the hosting activity to receive the confirmed file path when a result was
     * requested.
     */
    interface Interface {
        void onDeliverResult(String filePath);
    }

    /**
     * Writes the captured JPEG bytes to the Media folder off the UI thread. It then starts the
     * crop on the UI thread, if the photo was saved.
     */
    private class SavePhotoTask extends AsyncTask<byte[], String, String> {
        @Override
        protected String doInBackground(byte[]... jpeg) {
            // getOutputMediaFolderPath and the catch below may call Toast.makeText. That needs a
            // Looper on the calling thread, and a background thread does not have one by default.
            // A pool thread reused for a later capture already has one.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Write to SD Card
            Date now = new Date();
            String imageTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(now);

            //get the path to the folder where the image will be saved
            String imagePath = getOutputMediaFolderPath("Media") + File.separator;

            File photo = new File(imagePath + "IMG_" + imageTimeStamp + ".jpg");

            try {
                FileOutputStream fos = new FileOutputStream(photo.getPath());

                fos.write(jpeg[0]);
                fos.close();
            } catch (IOException e) {
                Toast.makeText(getContext(), "Exception in photoCallback", Toast.LENGTH_SHORT).show();
                return null;
            }

            return photo.getAbsolutePath();
        }

        @Override
        protected void onPostExecute(String filePath) {
            // onPostExecute runs on the main thread, so cropImage can start the crop activity from
            // here. Null when the photo could not be saved.
            if (filePath != null) {
                cropImage(filePath);
            }
        }
    }

    /**
     * Uploads the photo together with the username and gender as multipart parts. On success it
     * flags the user's Firestore document and opens FeedActivity. On failure it offers a retry
     * with the same file.
     */
    private void pushEncodedImage(String filePath) {

        final ProgressDialog loading = new ProgressDialog(getContext());
        loading.setMessage("Creating your magic profile, please wait...");
        // The dialog cannot be cancelled, so the screen stays blocked until one of the callbacks
        // dismisses it.
        loading.setCancelable(false);
        loading.show();

        // create RequestBody instance from file
        File file = new File(filePath);
        // OkHttp reads a File body when the request is written. The file must still exist when the
        // enqueued call sends it, and again on every retry.
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

        RequestBody username = RequestBody.create(MediaType.parse("text/plain"), mCurrentUser.getUsername());

        RequestBody gender = RequestBody.create(MediaType.parse("text/plain"), mCurrentUser.getGender());

        BelviViaApiInterface mirrorApiInterface = BelviViaApiClient.getClient().create(BelviViaApiInterface.class);
        Call<MagicProfileResponse> call = mirrorApiInterface.createMagicProfile(requestFile, username, gender);
        // On Android, Retrofit delivers these callbacks on the main thread, so the dialogs and
        // Toasts below can be shown directly.
        call.enqueue(new Callback<MagicProfileResponse>() {

            @Override
            public void onResponse(Call<MagicProfileResponse> call, Response<MagicProfileResponse> response) {

                if (response.isSuccessful()) {
                    Toast.makeText(getActivity(), "Magic profile successfully created.", Toast.LENGTH_SHORT).show();
                    // Firestore update() only changes an existing document. The write is not
                    // awaited, so FeedActivity starts before it completes.
                    FirebaseFirestore.getInstance().collection("Users")
                                                  .document(mCurrentUser.getId())
                                                  .update("magicProfileCreated", true,
                                                          "gender", mCurrentUser.getGender(),
                                                          "photoUrl", response.body().getProfilePhotoUrl(),
                                                          "username", mCurrentUser.getUsername());

                    startActivity(new Intent(getContext(), FeedActivity.class));
                    Log.e(TAG, " " + response.body());
                    Log.e(TAG, " " + response.message());
                    Log.e(TAG, " " + response.raw());
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Failed to create Magic profile, please retry or try take another selfie.\n" +
                                       "Error: " + response.message())
                            .setTitle("Oops!")
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                        // Retry calls this method again with the same path, which
                                        // shows a new progress dialog.
                                        pushEncodedImage(filePath);
                                    }
                                })
                            .setNegativeButton("Take another selfie", new DialogInterface.OnClickListener() {
                                // Only closes the dialog. The user stays on the camera screen to
                                // capture again.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    Log.e(TAG, " " + response.body());
                    Log.e(TAG, " " + response.message());
                    Log.e(TAG, " " + response.raw());
                }

                // Dismissed after the success or failure handling in both branches.
                loading.dismiss();
            }

            @Override
            public void onFailure(Call<MagicProfileResponse> call, Throwable t) {
                loading.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Failed to create Magic profile, please retry or try take another selfie.\n" +
                                   "Error: " + t.getLocalizedMessage())
                        .setTitle("Oops!")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pushEncodedImage(filePath);
                            }
                        })
                        .setNegativeButton("Take another selfie", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
                Log.e(TAG, "onFailure " + t.getMessage());
            }
        });

    }
}
