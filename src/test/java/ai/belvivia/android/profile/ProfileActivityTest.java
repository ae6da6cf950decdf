/*
 * Tests the profile screen opened from the feed's user image: the name and counts, the Uploads and
 * Swaps grids, and changing the photo through the camera. openProfile and tapFirstItem are public
 * and static so other tests can reach a post or swap detail the same way. tapFirstItem selects a
 * tab, forces the grid of that tab to lay out, clicks the first cell and returns the intent this
 * starts. Camera results are delivered with receiveResult carrying a file_path_arg extra.
 */
package ai.belvivia.android.profile;

import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.camera.CameraActivity;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.Swap;
import ai.belvivia.android.model.User;
import ai.belvivia.android.post.PostDetailActivity;
import ai.belvivia.android.post.SwapDetailActivity;
import ai.belvivia.android.swap.SwapResultTest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile, opened from the feed's user image: counts, the two tabs, a new photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /** Taps the feed's user image and builds the ProfileActivity it starts. */
    public static ProfileActivity openProfile() {
        // SwapResultTest.tapInFeed returns the intent the feed starts when its user image is
        // tapped.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                SwapResultTest.tapInFeed(R.id.user_image, false)).setup().get();
        TestSupport.idle();
        return profile;
    }

    /** Shows the tab, taps its first grid item and returns the intent that starts. */
    public static Intent tapFirstItem(ProfileActivity profile, int tab) {
        ((TabLayout) profile.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Lets the tab change reach the pager before its grid is read.
        TestSupport.idle();
        ViewPager pager = profile.findViewById(R.id.viewpager);
        // Reads the grid from the view of the fragment the adapter returns for this tab.
        RecyclerView grid = ((ProfilePagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.recycler_view);
        // A RecyclerView that is not measured and laid out has no view holders, so
        // findViewHolderForAdapterPosition would return null; the fixed 1000×4000 size gives room
        // for the cells.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 4000);
        // Exactly one cell, so the grid shows only the user's own item and leaves out the other
        // uploader's.
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        return shadowOf(profile).getNextStartedActivity();
    }

    // The profile shows the user's name, counts and a grey photo placeholder; Uploads opens the
    // own post, Swaps the own swap.
    @Test
    public void profileShowsCountsAndOpensOwnPostAndSwap() {
        User user = TestSupport.signIn("ada");
        // The counts are set on the current user: 3 swaps while only one is stored shows that the
        // screen displays these fields instead of counting documents.
        user.setPostCount(1);
        user.setSwapCount(3);
        BelviVia.setCurrentUser(user);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // One post and one swap for the user and one of each for "someone", so each grid has to
        // filter by uploader.
        for (String uploaderId : new String[]{user.getId(), "someone"}) {
            Post post = new Post("braids", "hair", "braids", "female", "x");
            post.setId("post-" + uploaderId);
            post.setUploaderId(uploaderId);
            db.collection("Feed").document(post.getId()).set(post);
            Swap swap = new Swap();
            swap.setId("swap-" + uploaderId);
            swap.setUploaderId(uploaderId);
            db.collection("SwapRoom").document(swap.getId()).set(swap);
        }
        TestSupport.idle();

        ProfileActivity profile = openProfile();
        assertEquals("ada", ((TextView) profile.findViewById(R.id.username)).getText().toString());
        assertEquals("1", ((TextView) profile.findViewById(R.id.post_count)).getText().toString());
        assertEquals("3", ((TextView) profile.findViewById(R.id.swap_count)).getText().toString());
        // With no photoUrl set, the image is a plain colour placeholder.
        assertTrue(((ImageView) profile.findViewById(R.id.user_image)).getDrawable() instanceof ColorDrawable);

        Intent postIntent = tapFirstItem(profile, 0);
        assertEquals(PostDetailActivity.class.getName(), postIntent.getComponent().getClassName());
        Post post = postIntent.getBundleExtra("post").getParcelable("post");
        assertEquals("post-" + user.getId(), post.getId());
        Intent swapIntent = tapFirstItem(profile, 1);
        assertEquals(SwapDetailActivity.class.getName(), swapIntent.getComponent().getClassName());
        Swap swap = swapIntent.getBundleExtra("post").getParcelable("post");
        assertEquals("swap-" + user.getId(), swap.getId());
    }

    // A photo from the camera is uploaded to Storage and becomes the stored profile photo.
    @Test
    public void newProfilePhotoFromCamera() throws Exception {
        User user = TestSupport.signIn("ada");
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.camera_button).performClick();
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        File photo = TestSupport.picture(64, 64, 0x00FF00);
        // Delivers the camera's result with the picture's path under file_path_arg.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("file_path_arg", photo.getPath()));
        TestSupport.idle();

        assertEquals("Profile photo updated successfully", ShadowToast.getTextOfLatestToast());
        String photoUrl = TestSupport.stored("Users", user.getId()).toObject(User.class).getPhotoUrl();
        assertTrue(photoUrl.endsWith("/photos/ada/" + photo.getName()));
        // Identical bytes show that the file at the stored URL is the camera picture.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(Uri.parse(photoUrl).getPath()).toPath()));
        // The cached current user also gets the new URL.
        assertEquals(photoUrl, BelviVia.fetchCurrentUser().getPhotoUrl());
    }

    // A photo that can't be uploaded closes the progress dialog and says so.
    @Test
    public void failedUploadClosesDialog() {
        TestSupport.signIn("ada");
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.camera_button).performClick();
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("file_path_arg", "/missing.jpg"));
        TestSupport.idle();
        // The progress dialog is closed even though the upload failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("An error occurred while saving your photo, please try again.", ShadowToast.getTextOfLatestToast());
    }
}
