/*
 * Tests the Drea upload chat, which publishes a hair model as a post in Feed. answerChat() opens
 * the chat through the feed's camera button and answers each step in a fixed order: photo, face
 * shape, complexion, category, style, gender. Between steps, pass(3) lets the chat move on. The
 * first test reads back the published post and the user's postCount. The second uses a store write
 * listener to make chosen writes fail and checks that the gender step can be answered again.
 */
package ai.belvivia.android.drea;

import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.camera.CameraActivity;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.User;
import ai.belvivia.android.swap.SwapResultTest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import static ai.belvivia.android.TestSupport.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publishing a hair model through the Drea upload chat, opened from the feed's camera button. */
@RunWith(RobolectricTestRunner.class)
public class DreaUploadTest {

    // Every answer lands in the post at Feed/<id>, a blank style is ignored, and the user's postCount goes up.
    @Test
    public void publishHairModel() throws Exception {
        User user = TestSupport.signIn("ada");
        File photo = TestSupport.picture(64, 64, 0x00FFFF);
        DreaActivity activity = answerChat(photo);

        assertEquals("Hair model successfully published.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The query is async, so its result lands in an AtomicReference that is read only after
        // idling; filtering on all five answers finds the post this chat made.
        AtomicReference<QuerySnapshot> posts = new AtomicReference<>();
        FirebaseFirestore.getInstance().collection("Feed").whereEqualTo("faceShape", "square")
                .whereEqualTo("skinComplexion", "chocolate").whereEqualTo("category", "gele")
                .whereEqualTo("style", "braids").whereEqualTo("gender", "male").get().addOnSuccessListener(posts::set);
        TestSupport.idle();
        DocumentSnapshot doc = posts.get().iterator().next();
        Post post = doc.toObject(Post.class);
        assertEquals(doc.getId(), post.getId());
        assertEquals(user.getId(), post.getUploaderId());
        // The photo is stored as a file: URI under /photos/<user name>/, keeping the picked file's
        // name.
        assertTrue(post.getImageUrl().startsWith("file:") && post.getImageUrl().endsWith("/photos/ada/" + photo.getName()));
        assertTrue(new File(Uri.parse(post.getImageUrl()).getPath()).isFile());
        assertEquals(1, TestSupport.stored("Users", user.getId()).toObject(User.class).getPostCount());
    }

    // A failed post or user write shows the gender step again, without publishing; answering it
    // again publishes the post once.
    @Test
    public void failedWritesAskAgainAndCountThePostOnce() throws Exception {
        User user = TestSupport.signIn("ada");
        // A one-element array lets the listener lambda count writes.
        int[] writes = {0};
        FirebaseFirestore.getInstance().addWriteListener(() -> {
            // Writes are numbered from 1. Write 1 fails, write 2 succeeds, write 3 fails, and
            // every later write succeeds. So the first gender answer stops at write 1, the second
            // reaches write 3, and the third completes.
            if (++writes[0] == 1 || writes[0] == 3) {
                throw new IllegalStateException("PERMISSION_DENIED");
            }
        });
        DreaActivity activity = answerChat(TestSupport.picture(64, 64, 0x00FFFF));
        // Only one write is attempted before the failure stops the flow and shows the gender step
        // again.
        assertEquals(1, writes[0]);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gender_container).getVisibility());

        activity.findViewById(R.id.gender_button).performClick();
        pass(3);
        assertEquals(3, writes[0]);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.gender_button).performClick();
        pass(3);
        assertTrue(activity.isFinishing());
        // The postCount of 1 after two retries shows that the post is counted once, not once per
        // attempt.
        assertEquals(1, TestSupport.stored("Users", user.getId()).toObject(User.class).getPostCount());
    }

    /** Opens the upload chat from the feed and answers it: the photo, square, chocolate, gele, braids, male. */
    private static DreaActivity answerChat(File photo) {
        Intent intent = SwapResultTest.tapInFeed(R.id.camera_button, false);
        DreaActivity activity = Robolectric.buildActivity(DreaActivity.class, intent).setup().get();
        pass(3);
        activity.findViewById(R.id.camera_button).performClick();
        // The camera intent is read from started activities and answered as CameraActivity would,
        // with the photo path under "file_path_arg".
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("file_path_arg", photo.getPath()));
        pass(3);
        activity.findViewById(R.id.square_shape).performClick();
        pass(3);
        activity.findViewById(R.id.chocolate_complexion).performClick();
        pass(3);
        activity.findViewById(R.id.gele).performClick();
        activity.findViewById(R.id.category_button).performClick();
        pass(3);
        // The first style tap comes with an empty field; the style step must stay visible, so a
        // blank style is ignored.
        activity.findViewById(R.id.style_button).performClick();
        pass(3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.style_container).getVisibility());
        ((EditText) activity.findViewById(R.id.style_field)).setText("Braids");
        activity.findViewById(R.id.style_button).performClick();
        pass(3);
        activity.findViewById(R.id.male).performClick();
        // Picking male only selects it; the gender button sends the last answer and starts
        // publishing.
        activity.findViewById(R.id.gender_button).performClick();
        pass(3);
        return activity;
    }
}
