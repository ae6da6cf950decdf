/*
 * Shows the signed-in user's profile: avatar, name, post and swap counts, and a tabbed pager. The
 * camera button opens CameraActivity for a result. When it comes back with a file path,
 * updateProfilePhoto uploads the file to Firebase Storage, saves the user in the "Users"
 * collection and pushes the updated user back to the app-wide copy held by BelviVia. Logging out
 * signs out of Firebase and replaces the whole task with AuthActivity.
 */
package ai.belvivia.android.profile;

import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.auth.AuthActivity;
import ai.belvivia.android.camera.CameraActivity;
import ai.belvivia.android.model.User;
import ai.belvivia.android.utils.CircleTransform;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Serves as the click listener only for the logout button; the camera button has its own anonymous
 * listener.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String PROFILE_FRAGMENT_TAG = "profile_fragment";
    /**
     * Marks results coming back from CameraActivity; onActivityResult ignores any other request
     * code.
     */
    private static final int REQUEST_GET_SELFIE_PHOTO = 104;
    private ImageView userImage;
    /**
     * Read once, when the activity object is created. Later changes are pushed back through
     * BelviVia.setCurrentUser.
     */
    private User mCurrentUser = BelviVia.getCurrentUser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // setupWithViewPager takes the tabs from the pager's adapter, so the adapter has to be set
        // on the pager first.
        ProfilePagerAdapter profilePagerAdapter = new ProfilePagerAdapter(ProfileActivity.this, getSupportFragmentManager());
        ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(profilePagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setSmoothScrollingEnabled(true);

        Button logoutButton = (Button) findViewById(R.id.logout_button);
        TextView postCount = (TextView) findViewById(R.id.post_count);
        TextView swapCount = (TextView) findViewById(R.id.swap_count);
        TextView username = (TextView) findViewById(R.id.username);
        userImage = (ImageView) findViewById(R.id.user_image);
        logoutButton.setOnClickListener(this);

        // Draws the stored photo cropped to a circle, caching both the source and the resized
        // image on disk.
        Glide.with(ProfileActivity.this)
                .load(mCurrentUser.getPhotoUrl())
                .crossFade()
                .thumbnail(1.0f)
                .fitCenter()
                .placeholder(R.color.dark_gray)
                .bitmapTransform(new CircleTransform(ProfileActivity.this))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(userImage);

        findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CameraActivity gets the "startedForResult" flag, and its result must carry the
                // photo's path under "file_path_arg".
                Intent getSelfiePhoto = new Intent(ProfileActivity.this, CameraActivity.class);
                getSelfiePhoto.putExtra("startedForResult", true);
                startActivityForResult(getSelfiePhoto, REQUEST_GET_SELFIE_PHOTO);
            }
        });

        // The name and counts come from the cached user read when the activity was created.
        username.setText(mCurrentUser.getUsername());
        postCount.setText(String.valueOf(mCurrentUser.getPostCount()));
        swapCount.setText(String.valueOf(mCurrentUser.getSwapCount()));
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.logout_button:
                FirebaseAuth.getInstance().signOut();
                Intent authActivity = new Intent(ProfileActivity.this, AuthActivity.class);
                // CLEAR_TASK together with NEW_TASK ends every activity in the current task before
                // the sign-in screen starts, so Back cannot return to the signed-out user's
                // profile.
                authActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                authActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(authActivity);
                break;
        }
    }


    /**
     * Only RESULT_OK is handled. data is read without a null check, so such a result must come
     * with an intent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String selfieFilePath;
            switch (requestCode) {
                case REQUEST_GET_SELFIE_PHOTO:
                    selfieFilePath = data.getStringExtra("file_path_arg");
                    updateProfilePhoto(selfieFilePath);
                    break;
            }
        }

    }

    /**
     * Uploads the selfie, records its download URL as both the new photo and one more entry in the
     * uploaded images, saves the user, then redraws the avatar. The dialog cannot be cancelled by
     * the user, so it stays until the upload's failure listener or the save listeners dismiss it.
     */
    private void updateProfilePhoto(String selfieFilePath) {
        final ProgressDialog photoUploadProgress = new ProgressDialog(this);
        photoUploadProgress.setMessage("Updating profile photo...");
        photoUploadProgress.setCancelable(false);
        photoUploadProgress.show();
        Uri localFile = Uri.fromFile(new File(selfieFilePath));
        StorageReference remoteFile = FirebaseStorage.getInstance().getReference()
                .child("photos")
                .child(mCurrentUser.getUsername())
                .child(localFile.getLastPathSegment());
        remoteFile.putFile(localFile).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot task) {
                // A user with no uploads yet gets a fresh list; otherwise the URL is appended to
                // the list already there.
                ArrayList<String> uploadedImages = mCurrentUser.getUploadedImages();
                if (uploadedImages == null) {
                    uploadedImages = new ArrayList<>();
                }
                // The same text form of the download URL is stored in the list and as the profile
                // photo.
                uploadedImages.add(String.valueOf(task.getDownloadUrl()));
                mCurrentUser.setUploadedImages(uploadedImages);
                mCurrentUser.setPhotoUrl(String.valueOf(task.getDownloadUrl()));

                // Merge-writes the whole user to the document keyed by its id. Fields set on the
                // object overwrite the stored ones, and stored fields the object does not set are
                // kept.
                FirebaseFirestore.getInstance().collection("Users")
                        .document(mCurrentUser.getId())
                        .set(mCurrentUser, SetOptions.merge())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            // onComplete runs whether the save succeeded or not. Failures are
                            // reported by the failure listener.
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    return;
                                }

                                // The app-wide user changes only after a successful save, so other
                                // screens see a new photo only once it is stored.
                                BelviVia.setCurrentUser(mCurrentUser);

                                // The application context keeps this request from depending on the
                                // activity's lifecycle, since this callback comes after two
                                // network steps.
                                Glide.with(getApplicationContext())
                                        .load(mCurrentUser.getPhotoUrl())
                                        .crossFade()
                                        .thumbnail(0.5f)
                                        .fitCenter()
                                        .placeholder(R.color.dark_gray)
                                        .bitmapTransform(new CircleTransform(ProfileActivity.this))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(userImage);
                                Toast.makeText(ProfileActivity.this, "Profile photo updated successfully", Toast.LENGTH_SHORT).show();
                                photoUploadProgress.dismiss();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                photoUploadProgress.dismiss();
                                Toast.makeText(ProfileActivity.this, "An error occurred while saving your photo, please try again.", Toast.LENGTH_SHORT).show();

                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // An upload failure ends here, before any Firestore write, with the same message
                // as a failed save.
                photoUploadProgress.dismiss();
                Toast.makeText(ProfileActivity.this, "An error occurred while saving your photo, please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
