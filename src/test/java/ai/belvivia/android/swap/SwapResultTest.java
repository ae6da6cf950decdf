/*
 * Robolectric tests that drive SwapActivity the way a user would: each starts the feed, taps the
 * first row, starts the intent that tap yields and answers the source dialog that appears. setUp
 * signs in a user who has a profile photo picture and stores one hair model, so every test swaps
 * against Feed/model1. Outcomes are read from toasts, dialogs, started or broadcast intents and
 * the documents stored afterwards. seedModel and tapInFeed are public static so SwapRoomTest can
 * build the same feed state.
 */
package ai.belvivia.android.swap;

import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.camera.CameraActivity;
import ai.belvivia.android.feed.FeedActivity;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.Swap;
import ai.belvivia.android.model.User;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static ai.belvivia.android.TestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A swap with a hair model, started from the feed's swap button, and its failure dialog. */
@RunWith(RobolectricTestRunner.class)
public class SwapResultTest {
    /**
     * The signed-in user; tests change its photo URL before opening the swap screen to steer what
     * the first dialog choice does.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        TestSupport.useServer();
        TestSupport.mountStorage();
        user = TestSupport.signIn("ada");
        // The profile photo is a real 64x64 picture file given as a file: URI, so
        // failedSwapRetrySucceeds can move the file away and back.
        user.setPhotoUrl(Uri.fromFile(TestSupport.picture(64, 64, 0xFFC800)).toString());
        // The current user is set before any activity is built, so every screen started in a test
        // sees this user.
        BelviVia.setCurrentUser(user);
        // The model image is a second local picture, made with a different third argument than the
        // profile photo.
        seedModel(Uri.fromFile(TestSupport.picture(64, 64, 0x0000FF)).toString());
    }

    /** Stores hair model Feed/model1, matching the signed-in user of TestSupport. */
    public static void seedModel(String imageUrl) {
        Post post = new Post("braids", "hair", "braids", "female", "bola");
        // The id matches the document key, and the swap tests look up SwapRoom entries by this
        // modelId.
        post.setId("model1");
        post.setFaceShape("oval");
        post.setSkinComplexion("dark");
        post.setCategory("hair");
        post.setImageUrl(imageUrl);
        // The write is asynchronous; idle runs the pending work so the document is stored before a
        // feed loads it.
        FirebaseFirestore.getInstance().collection("Feed").document("model1").set(post);
        TestSupport.idle();
    }

    /** Starts the feed, taps viewId (in the first row when inRow) and returns the intent it starts. */
    public static Intent tapInFeed(int viewId, boolean inRow) {
        // setup() takes the activity through create, start and resume; the idle call after it lets
        // the feed's query deliver its rows.
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView list = feed.findViewById(R.id.recycler_view);
        // Robolectric does not lay views out on its own; without this measure and layout the list
        // binds no rows and the holder lookup for position 0 returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        // inRow targets a view inside the first row; otherwise the whole window is searched, for
        // views outside the list.
        View root = inRow ? list.findViewHolderForAdapterPosition(0).itemView : feed.getWindow().getDecorView();
        root.findViewById(viewId).performClick();
        // getNextStartedActivity removes the intent it returns, so a later call in the same test
        // sees only intents started after this one.
        return shadowOf(feed).getNextStartedActivity();
    }

    /** Taps the feed row's swap button and builds the SwapActivity it starts. */
    private static SwapActivity openSwap() {
        // The feed's intent is handed on, so the swap screen opens for the model in that row.
        SwapActivity swap = Robolectric.buildActivity(SwapActivity.class, tapInFeed(R.id.swap_button, true)).setup().get();
        TestSupport.idle();
        return swap;
    }

    /** Picks "Swap with profile photo" in the source dialog; returns the dialog the answer brings. */
    private static AlertDialog swapWithProfilePhoto() throws Exception {
        // After setup the source dialog is the latest one; list item 0 is the profile-photo choice
        // and item 1 the new selfie, as the selfie test shows.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 0, 0);
        // The answer arrives asynchronously; comparing against picker keeps the wait from
        // returning the source dialog itself.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != picker);
        // This is the dialog shown on success, or the failure dialog when the photo cannot be
        // read.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // The profile photo swap counts for post and user; the first push stores the server's image and opens the swap room,
    // which a rotation keeps.
    @Test
    public void swapWithProfilePhotoThenPushOpensSwapRoom() throws Exception {
        // The controller is kept so the activity can be recreated later, as a rotation does.
        ActivityController<SwapActivity> controller = Robolectric.buildActivity(SwapActivity.class,
                tapInFeed(R.id.swap_button, true)).setup();
        SwapActivity activity = controller.get();
        AlertDialog intro = swapWithProfilePhoto();
        assertEquals("Swap successfully performed.", ShadowToast.getTextOfLatestToast());
        // Pressing the intro's positive button must leave the push button container visible.
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.push_button_container).getVisibility());
        // A count of 1 on both post and user shows the swap was counted once on each.
        assertEquals(1, stored("Feed", "model1").toObject(Post.class).getSwapCount());
        assertEquals(1, stored("Users", user.getId()).toObject(User.class).getSwapCount());

        activity.findViewById(R.id.push_button).performClick();
        TestSupport.idle();
        assertEquals("Sent to SwapRoom.", ShadowToast.getTextOfLatestToast());
        AtomicReference<QuerySnapshot> swaps = new AtomicReference<>();
        // The query answers through a listener; the idle call after it delivers the snapshot into
        // swaps before it is read.
        FirebaseFirestore.getInstance().collection("SwapRoom").whereEqualTo("modelId", "model1").get().addOnSuccessListener(swaps::set);
        TestSupport.idle();
        Swap pushed = swaps.get().iterator().next().toObject(Swap.class);
        assertTrue(pushed.getImageUrl().matches("http://127\\.0\\.0\\.1:\\d+/images/swap-.*"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SwapRoomFragment);
        RecyclerView room = activity.findViewById(R.id.recycler_view);
        assertEquals(1, room.getAdapter().getItemCount());

        // recreate stands in for a rotation; the container must still hold the swap room
        // afterwards.
        controller.recreate();
        TestSupport.idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof SwapRoomFragment);
    }

    // Rule: a push whose SwapRoom write fails is retried, and only the stored swap is sent and opens the room.
    @Test
    public void failedPushIsRetriedThenOpensSwapRoom() throws Exception {
        SwapActivity activity = openSwap();
        swapWithProfilePhoto();
        AtomicInteger writes = new AtomicInteger();
        // The listener throws only on the first write, so the first SwapRoom write fails and every
        // later one passes; success then proves the push was retried.
        FirebaseFirestore.getInstance().addWriteListener(() -> {
            if (writes.incrementAndGet() == 1) throw new IllegalStateException("UNAVAILABLE");
        });
        activity.findViewById(R.id.push_button).performClick();
        TestSupport.idle();
        assertEquals("Sent to SwapRoom.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SwapRoomFragment);
    }

    // Rule: after a rotation during a swap the late answer is dropped, and the recreated screen swaps once.
    @Test
    public void rotationDuringSwapThenSwapAgain() throws Exception {
        ActivityController<SwapActivity> controller = Robolectric.buildActivity(SwapActivity.class,
                tapInFeed(R.id.swap_button, true)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The progress dialog of the first activity is captured before the recreation replaces it.
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.recreate();
        // Waiting until that dialog closes lets the first activity's late answer arrive before the
        // recreated screen swaps.
        TestSupport.waitUntil(() -> !progress.isShowing());
        swapWithProfilePhoto();
        assertEquals("Swap successfully performed.", ShadowToast.getTextOfLatestToast());
        // A count of 1 rather than 2 shows the late answer from the first activity was not
        // counted.
        assertEquals(1, stored("Feed", "model1").toObject(Post.class).getSwapCount());
    }

    // Rule: a user without a profile photo who picks it takes a selfie instead.
    @Test
    public void noProfilePhotoOpensCamera() {
        // The photo URL is cleared before the swap screen opens, so item 0 has no photo to use.
        user.setPhotoUrl(null);
        SwapActivity activity = openSwap();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // A new selfie from the camera is swapped; share starts the chooser and download writes the picture.
    @Test
    public void swapWithSelfieThenShareAndDownload() throws Exception {
        SwapActivity activity = openSwap();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera's answer carries the selfie path under file_path_arg, the extra the swap
        // screen reads.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("file_path_arg", TestSupport.picture(64, 64, 0xFFAFAF).getPath()));
        TestSupport.waitUntil(() -> "Swap successfully performed.".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.share_button).performClick();
        // Sharing starts its chooser asynchronously, so the test waits for a started intent before
        // taking it.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which must carry the picture as EXTRA_STREAM.
        assertNotNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // The folder is computed up front so the saved file can be found after the download.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BelviVia/Swap");
        activity.findViewById(R.id.download_button).performClick();
        TestSupport.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved to"));
        // The first broadcast must be a media scan for a file: URI, so the gallery can pick up the
        // saved picture.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file", scan.getData().getScheme());
        // Only names of the form IMG_, eight digits, underscore, six digits, .jpg count, and
        // exactly one such non-empty file must exist.
        File[] saved = folder.listFiles((dir, name) -> name.matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    // Rule: a failed swap offers Retry, which sends the swap again once the photo can be read.
    @Test
    public void failedSwapRetrySucceeds() throws Exception {
        // Renaming the profile photo aside makes it unreadable, so the swap fails; the assertion
        // guards that the rename really happened.
        File photo = new File(Uri.parse(user.getPhotoUrl()).getPath());
        File aside = new File(photo.getPath() + ".aside");
        assertTrue(photo.renameTo(aside));
        openSwap();
        AlertDialog failure = swapWithProfilePhoto();
        assertEquals("Retry", failure.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A failed swap must leave the model's swap count at 0.
        assertEquals(0, stored("Feed", "model1").toObject(Post.class).getSwapCount());

        // The photo is restored before Retry, so the second attempt can read it and the count
        // becomes 1.
        assertTrue(aside.renameTo(photo));
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> "Swap successfully performed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, stored("Feed", "model1").toObject(Post.class).getSwapCount());
    }

    // Rule: Change Model in the failure dialog leaves the swap screen without counting a swap.
    @Test
    public void failedSwapChangeModelLeaves() throws Exception {
        // The URI points at a file that does not exist, so the swap fails and the failure dialog
        // appears.
        user.setPhotoUrl(Uri.fromFile(new File("/nonexistent/selfie.png")).toString());
        SwapActivity activity = openSwap();
        AlertDialog failure = swapWithProfilePhoto();
        assertEquals("Change Model", failure.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        failure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
        // Leaving through Change Model must not raise the user's swap count.
        assertEquals(0, stored("Users", user.getId()).toObject(User.class).getSwapCount());
    }
}
