/*
 * Opens the post detail screen by tapping Discover tiles and checks its like toggle, its buttons
 * and the uploader-only delete menu. Before each test, two Feed posts are written, the user's own
 * with score 2.0 and one by bea with 1.0, and then Discover opens. The tests rely on position 0
 * being the own post and position 1 bea's, as the sender name check confirms. openDetail turns a
 * tile tap into a built PostDetailActivity.
 */
package ai.belvivia.android.post;

import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.comment.CommentActivity;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.User;
import ai.belvivia.android.swap.SwapActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static ai.belvivia.android.TestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The post detail screen, opened from a Discover tile (launcher, feed, Discover). */
@RunWith(RobolectricTestRunner.class)
public class PostDetailActivityTest {
    private Activity discover;
    /**
     * Id of the post the signed-in user uploaded, the only one that may be deleted.
     */
    private String ownId;
    /**
     * Id of bea's post, which the like and button tests use.
     */
    private String otherId;

    @Before
    public void openDiscover() {
        User user = TestSupport.signIn("ada");
        // Given the higher score, so that it sits ahead of bea's post in Discover.
        ownId = seed(user.getId(), "ada", 2.0);
        otherId = seed("bea-id", "bea", 1.0);
        discover = TestSupport.openDiscover();
    }

    // A like shows in the count and is written back with the user's uid and a higher score; the
    // only liker's unlike restores the score.
    @Test
    public void likeIsWrittenBack() {
        Activity detail = openDetail(1);
        assertEquals("bea", ((TextView) detail.findViewById(R.id.sender_name)).getText().toString());
        detail.findViewById(R.id.favourite_button).performClick();
        TestSupport.idle();
        assertEquals("1", ((TextView) detail.findViewById(R.id.like_count)).getText().toString());
        Post stored = stored("Feed", otherId).toObject(Post.class);
        assertTrue(stored.getLikers().contains(FirebaseAuth.getInstance().getCurrentUser().getUid()));
        // Only checks that the score rose, because the exact rise depends on the post's age.
        assertTrue(stored.getRelevanceScore() > 1.0);
        detail.findViewById(R.id.favourite_button).performClick();
        TestSupport.idle();
        // With the user as the only liker, the unlike brings the score back to exactly 1.0.
        assertEquals(1.0, stored("Feed", otherId).toObject(Post.class).getRelevanceScore(), 1e-5);
    }

    // The image opens the swap room, the swap button a swap, the comment button the comments.
    @Test
    public void buttonsOpenSwapRoomSwapAndComments() {
        Activity detail = openDetail(1);
        detail.findViewById(R.id.image).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(SwapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("swapRoom", intent.getStringExtra("swapAction"));
        // The post arrives as a Parcelable inside the "post" bundle extra.
        assertEquals(otherId, ((Post) intent.getBundleExtra("post").getParcelable("post")).getId());

        detail.findViewById(R.id.swap_button).performClick();
        intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(SwapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("swap", intent.getStringExtra("swapAction"));

        detail.findViewById(R.id.comment_button).performClick();
        intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(otherId, intent.getStringExtra("postID"));
        assertEquals(otherId, ((Post) intent.getBundleExtra("post").getParcelable("post")).getId());
    }

    // Only the uploader gets the delete menu (without share); Yes deletes the post and leaves.
    @Test
    public void deleteMenuOnlyForUploader() {
        Toolbar othersBar = openDetail(1).findViewById(R.id.toolbar);
        // Another user's post gets no delete item.
        assertNull(othersBar.getMenu().findItem(R.id.delete_post));

        Activity detail = openDetail(0);
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // The uploader's menu has delete but no share item.
        assertNull(toolbar.getMenu().findItem(R.id.share_post));
        // Triggers the menu item as a tap would, which opens the confirmation dialog clicked
        // below.
        toolbar.getMenu().performIdentifierAction(R.id.delete_post, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Post deleted successfully", ShadowToast.getTextOfLatestToast());
        // Only the deleted post's document is gone; the other one stays.
        assertFalse(stored("Feed", ownId).exists());
        assertTrue(stored("Feed", otherId).exists());
        assertTrue(detail.isFinishing());
    }

    private static String seed(String uploaderId, String uploader, double score) {
        DocumentReference doc = FirebaseFirestore.getInstance().collection("Feed").document();
        Post post = new Post("caption", "hair", "bob", "female", uploader);
        post.setId(doc.getId());
        post.setUploaderId(uploaderId);
        post.setCategory("hair");
        post.setRelevanceScore(score);
        doc.set(post);
        // createdAt is set 1000 s back, so a like changes the score by a small positive amount.
        doc.update("createdAt", new Date(System.currentTimeMillis() - 1000000));
        return doc.getId();
    }

    /** Taps the Discover tile at position and builds the detail screen from the intent it starts. */
    private Activity openDetail(int position) {
        // Depends on discover being opened in the before-hook.
        TestSupport.row(discover, position).performClick();
        Activity detail = Robolectric.buildActivity(PostDetailActivity.class,
                shadowOf(discover).getNextStartedActivity()).setup().get();
        // Lets the screen's loads finish before the caller reads views.
        TestSupport.idle();
        return detail;
    }
}
