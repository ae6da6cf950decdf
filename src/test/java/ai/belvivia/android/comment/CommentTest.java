/*
 * Tests the comment screen of a feed post against the test Firestore store. The first test seeds a
 * post at Feed/<id> with one stored comment, opens the feed, taps the first row's comment button
 * and builds CommentActivity from the intent that tap started. The second builds the activity
 * directly from an intent that carries the post, then recreates it. After each setup,
 * TestSupport.idle() lets the store's loads finish before any view is checked.
 */
package ai.belvivia.android.comment;

import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.model.Comment;
import ai.belvivia.android.model.Post;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static ai.belvivia.android.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post's comments, opened from the comment button of its feed row. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    // The stored comments show; send stays off while empty; a sent comment shows and adds one to
    // the stored count, which others may have raised meanwhile.
    @Test
    public void listsCommentsAndAddsOne() {
        TestSupport.signIn("ada");
        // The id comes from document() before anything is written, so the post can carry its own
        // document id.
        DocumentReference doc = FirebaseFirestore.getInstance().collection("Feed").document();
        Post post = new Post("Braids for the weekend", "hair", "braids", "female", "bea");
        post.setId(doc.getId());
        post.setUploaderId("bea-id");
        post.setCategory("hair");
        post.setFaceShape("oval");
        post.setSkinComplexion("dark");
        doc.set(post);
        // Exactly one stored comment, so the list must start with one row.
        doc.collection("Comments").add(new Comment("Gorgeous", "bea", "bea-id", null));

        Activity feed = TestSupport.openFeed();
        row(feed, 0).findViewById(R.id.comment_button).performClick();
        Activity comments = Robolectric.buildActivity(CommentActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        // Without idling, the post caption and comment rows may not have loaded yet.
        TestSupport.idle();

        assertEquals("Braids for the weekend", text(comments.findViewById(R.id.post_caption)));
        RecyclerView list = comments.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Gorgeous", text(row(comments, 0).findViewById(R.id.comment_text_label)));
        assertEquals(View.GONE, comments.findViewById(R.id.empty_feed_view).getVisibility());

        View send = comments.findViewById(R.id.send_comment_button);
        EditText input = comments.findViewById(R.id.comment_input);
        assertFalse(send.isEnabled());
        // The stored count is raised to 5 behind the screen's back; the later check for 6 (5 + 1)
        // holds only if sending adds one to the stored value rather than writing a count the
        // screen read when it opened.
        doc.update("commentCount", 5);
        input.setText("Lovely");
        assertTrue(send.isEnabled());
        send.performClick();
        TestSupport.idle();

        assertEquals("Comment added.", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        // After a send, the field is emptied and the button goes off again until new text is
        // typed.
        assertFalse(send.isEnabled());
        assertEquals(2, list.getAdapter().getItemCount());
        // The new comment's position among the two rows isn't fixed, so both rows are scanned for
        // its text and the signed-in name.
        boolean shown = false;
        for (int i = 0; i < 2; i++) {
            View row = row(comments, i);
            shown |= text(row.findViewById(R.id.comment_text_label)).equals("Lovely")
                    && text(row.findViewById(R.id.commenter_name_label)).equals("ada");
        }
        assertTrue(shown);
        assertEquals(6, TestSupport.stored("Feed", doc.getId()).toObject(Post.class).getCommentCount());
    }

    // A post without comments says so, without the spinner; the screen survives a recreation.
    @Test
    public void emptyListAndRecreation() {
        TestSupport.signIn("ada");
        Post post = new Post("Bare", "hair", "bob", "female", "bea");
        post.setId("p1");
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", post);
        // The intent carries "postID" plus a Bundle under "post" that holds the Post parcelable
        // under the same key.
        ActivityController<CommentActivity> controller = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("postID", "p1").putExtra("post", bundle)).setup();
        TestSupport.idle();
        Activity comments = controller.get();
        // With no stored comments, loading must end with the spinner hidden and the empty view
        // shown.
        assertEquals(View.GONE, comments.findViewById(R.id.loading_indicator).getVisibility());
        assertEquals(View.VISIBLE, comments.findViewById(R.id.empty_feed_view).getVisibility());

        // The recreated activity gets the same intent back, so the caption must again come from
        // the bundled post.
        comments = controller.recreate().get();
        TestSupport.idle();
        assertEquals("Bare", text(comments.findViewById(R.id.post_caption)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
