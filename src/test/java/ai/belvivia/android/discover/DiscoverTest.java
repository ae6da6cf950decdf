package ai.belvivia.android.discover;

import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.post.PostDetailActivity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static ai.belvivia.android.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Discover, opened from the discover button of the feed the launcher opens. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    private Activity discover;
    private final List<String> ids = new ArrayList<>();

    @Before
    public void openDiscover() {
        TestSupport.signIn("ada");
        seed("afro", 3.0);
        seed("bob", 1.0);
        seed("curly", 2.0);
        discover = TestSupport.openDiscover();
    }

    // Every post shows (the user's match aside), highest relevance first; a tap opens its detail.
    @Test
    public void listsAllPostsByRelevanceAndOpensOne() {
        assertEquals(List.of(ids.get(0), ids.get(2), ids.get(1)), shownIds());
        row(discover, 0).performClick();
        Intent intent = shadowOf(discover).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), intent.getComponent().getClassName());
        Post post = intent.getBundleExtra("post").getParcelable("post");
        assertEquals("afro", post.getStyle());
    }

    // Typed text keeps styles at or after it (lowercased); clearing it lists all posts again.
    @Test
    public void filtersByStyle() {
        EditText search = discover.findViewById(R.id.search_field);
        search.setText("Bob");
        TestSupport.idle();
        assertEquals(List.of(ids.get(2), ids.get(1)), shownIds());
        search.setText("");
        TestSupport.idle();
        assertEquals(3, shownIds().size());
    }

    /** A post in Feed/<id> of another face shape and gender than the signed-in user's. */
    private void seed(String style, double score) {
        DocumentReference doc = FirebaseFirestore.getInstance().collection("Feed").document();
        Post post = new Post(style + " look", "hair", style, "male", "bea");
        post.setId(doc.getId());
        post.setUploaderId("bea-id");
        post.setCategory("hair");
        post.setFaceShape("square");
        post.setRelevanceScore(score);
        doc.set(post);
        ids.add(doc.getId());
    }

    /** The posts in the grid, by the transition name (post id) each image carries. */
    private List<String> shownIds() {
        RecyclerView list = discover.findViewById(R.id.recycler_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(row(discover, i).findViewById(R.id.image).getTransitionName());
        }
        return shown;
    }
}
