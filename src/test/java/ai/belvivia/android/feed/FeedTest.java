/*
 * Drives the feed screen for a signed-in user under Robolectric, writing posts into the Feed
 * collection and then checking what the rows show, which intents the clicks start and what was
 * stored back. Each test seeds posts with seed, opens the screen with TestSupport.openFeed, clicks
 * views, and reads results through captions, next, postIn or TestSupport.stored. TestSupport.idle
 * or waitUntil follows each click that writes or reloads, so that assertions see the settled
 * state. The form test points the API client at a local HTTP server that answers /upload with a
 * fixed category and score.
 */
package ai.belvivia.android.feed;

import ai.belvivia.android.BelviViaApiClient;
import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.comment.CommentActivity;
import ai.belvivia.android.discover.DiscoverActivity;
import ai.belvivia.android.drea.DreaActivity;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.profile.ProfileActivity;
import ai.belvivia.android.swap.SwapActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static ai.belvivia.android.TestSupport.row;
import static ai.belvivia.android.TestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed a signed-in user reaches from the launcher, its like toggle and its buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FeedTest {
    /**
     * Assigned by each test once the feed is open; next and captions read it, so they only work
     * after that assignment.
     */
    private Activity feed;

    @Before
    public void signIn() {
        // Runs before every test so FirebaseAuth has a current user, whose uid the like test reads
        // and whose Users document the picture test updates.
        TestSupport.signIn("ada");
    }

    // Matching posts show highest relevanceScore first.
    @Test
    public void listsMatchingPostsByRelevance() {
        // The seeding order matches neither ascending nor descending score, so only sorting by
        // relevanceScore gives [high, middle, low].
        seed("low", "oval", "female", "dark", "hair", 1.0);
        seed("high", "oval", "female", "dark", "hair", 5.0);
        seed("middle", "oval", "female", "dark", "hair", 2.5);
        feed = TestSupport.openFeed();
        assertEquals("[high, middle, low]", captions().toString());
    }

    // One mismatch per attribute is left out; the gele toggle shows the gele post instead.
    @Test
    public void matchesFaceShapeGenderComplexionAndCategory() {
        seed("match", "oval", "female", "dark", "hair", 1.0);
        // Each of these four posts differs from "match" in exactly one of face shape, gender,
        // complexion or category and has the higher score 9.0, so their absence shows filtering
        // rather than ranking.
        seed("round", "round", "female", "dark", "hair", 9.0);
        seed("male", "oval", "male", "dark", "hair", 9.0);
        seed("light", "oval", "female", "light", "hair", 9.0);
        seed("gele", "oval", "female", "dark", "gele", 9.0);
        feed = TestSupport.openFeed();
        assertEquals("[match]", captions().toString());

        // Switching the category reloads the list; idle lets that query finish before the captions
        // are read.
        feed.findViewById(R.id.gele_feed_button).performClick();
        TestSupport.idle();
        assertEquals("[gele]", captions().toString());
        feed.findViewById(R.id.hair_model_feed_button).performClick();
        TestSupport.idle();
        assertEquals("[match]", captions().toString());
    }

    // A like raises the stored score by likers/age in seconds; the unlike takes that off again.
    @Test
    public void likeToggleRaisesThenLowersRelevance() {
        Post post = seed("liked", "oval", "female", "dark", "hair", 1.0);
        ArrayList<String> others = new ArrayList<>();
        others.add("someone-else");
        // Sets createdAt 1,000,000 ms (1000 s) back and adds one other liker, so after this user's
        // like there are 2 likers and the expected rise is 2 / 1000 = 0.002.
        FirebaseFirestore.getInstance().collection("Feed").document(post.getId())
                .update("createdAt", new Date(System.currentTimeMillis() - 1000000), "likers", others);
        feed = TestSupport.openFeed();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        row(feed, 0).findViewById(R.id.favourite_button).performClick();
        TestSupport.idle();
        // The count goes from the one seeded liker to two.
        assertEquals("2", ((TextView) row(feed, 0).findViewById(R.id.like_count)).getText().toString());
        Post stored = stored("Feed", post.getId()).toObject(Post.class);
        assertTrue(stored.getLikers().contains(uid));
        // Worked example: 1.0 + 2 / 1000 = 1.002; the 1e-5 tolerance absorbs small differences in
        // the measured age.
        assertEquals(1.0 + 2 / 1000.0, stored.getRelevanceScore(), 1e-5);

        row(feed, 0).findViewById(R.id.favourite_button).performClick();
        TestSupport.idle();
        assertEquals("1", ((TextView) row(feed, 0).findViewById(R.id.like_count)).getText().toString());
        stored = stored("Feed", post.getId()).toObject(Post.class);
        assertFalse(stored.getLikers().contains(uid));
        // The unlike subtracts the same amount, so the score returns to the seeded 1.0.
        assertEquals(1.0, stored.getRelevanceScore(), 1e-5);
    }

    // The row's image opens the swap room, its swap button a swap, its comment button the comments.
    @Test
    public void rowButtonsOpenSwapRoomSwapAndComments() {
        Post post = seed("row", "oval", "female", "dark", "hair", 1.0);
        feed = TestSupport.openFeed();

        row(feed, 0).findViewById(R.id.image).performClick();
        // Each call to next takes one started intent, so every click is followed by its own next.
        Intent intent = next();
        assertEquals(SwapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("swapRoom", intent.getStringExtra("swapAction"));
        // The post travels as a Parcelable under "post" inside a bundle extra that is also named
        // "post"; postIn unpacks it.
        assertEquals(post.getId(), postIn(intent).getId());

        row(feed, 0).findViewById(R.id.swap_button).performClick();
        intent = next();
        assertEquals(SwapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("swap", intent.getStringExtra("swapAction"));
        assertEquals(post.getId(), postIn(intent).getId());

        row(feed, 0).findViewById(R.id.comment_button).performClick();
        intent = next();
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        // The comment screen receives the post id twice: as the postID string and inside the post
        // bundle.
        assertEquals(post.getId(), intent.getStringExtra("postID"));
        assertEquals("row", postIn(intent).getCaption());
    }

    // The header's user image, Drea, camera and discover buttons open their screens.
    @Test
    public void headerButtonsOpenProfileDreaAndDiscover() {
        // No posts are seeded because the header buttons do not depend on the list.
        feed = TestSupport.openFeed();
        feed.findViewById(R.id.user_image).performClick();
        assertEquals(ProfileActivity.class.getName(), next().getComponent().getClassName());

        // Drea and the camera both open DreaActivity and are told apart only by the dreaAction
        // extra.
        feed.findViewById(R.id.drea).performClick();
        Intent intent = next();
        assertEquals(DreaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("conversation", intent.getStringExtra("dreaAction"));

        feed.findViewById(R.id.camera_button).performClick();
        intent = next();
        assertEquals(DreaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("upload", intent.getStringExtra("dreaAction"));

        feed.findViewById(R.id.discover_button).performClick();
        assertEquals(DiscoverActivity.class.getName(), next().getComponent().getClassName());
    }

    // The signed-in user's photo and a post's picture, both file:// images, show in the feed.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheUsersPhotoAndThePostsPicture() throws Exception {
        // Native graphics mode gives bitmaps real pixels, so the centre colour can be read back.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The user photo and the post image are files of different colours, so each view is
        // checked against its own source.
        FirebaseFirestore.getInstance().collection("Users").document(uid)
                .update("photoUrl", Uri.fromFile(TestSupport.picture(64, 64, 0x00C000)).toString());
        Post post = seed("pictured", "oval", "female", "dark", "hair", 1.0);
        FirebaseFirestore.getInstance().collection("Feed").document(post.getId())
                .update("imageUrl", Uri.fromFile(TestSupport.picture(200, 100, 0x0000C0)).toString());
        feed = TestSupport.openFeed();

        assertColour(0x00C000, feed.findViewById(R.id.user_image));
        assertColour(0x0000C0, row(feed, 0).findViewById(R.id.image));
    }

    // The post form survives recreations, also one while publishing; a failed write says so and stays.
    @Test
    public void postFormSurvivesRecreationAndReportsFailedWrite() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the server URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            // Answers every upload with category hair and relevancy_score "1".
            byte[] body = "{\"category\":\"hair\",\"relevancy_score\":\"1\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The property is set before the activity is built.
        System.setProperty(BelviViaApiClient.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        ActivityController<FeedActivity> controller = Robolectric.buildActivity(FeedActivity.class).setup();
        // Fills the post form directly with an 8x8 picture and skips the camera.
        controller.get().onRetrieveSelfie(TestSupport.picture(8, 8, 0).getPath());
        TestSupport.idle();
        // The first recreation comes after the form is filled; the second, below, comes straight
        // after the publish click while the write is still running.
        controller.recreate();
        TestSupport.idle();
        controller.get().findViewById(R.id.publish_button).performClick();
        controller.recreate();
        // Polls until Feed holds a document, which shows that the publish outlived the recreation.
        TestSupport.waitUntil(() -> !FirebaseFirestore.getInstance().collection("Feed").get().getResult().isEmpty());
        FeedActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PostFragment);

        // The listener throws on every later write, so the next publish fails with a
        // PERMISSION_DENIED message.
        FirebaseFirestore.getInstance().addWriteListener(() -> {
            throw new IllegalStateException("PERMISSION_DENIED");
        });
        activity.findViewById(R.id.publish_button).performClick();
        // Waits for the progress dialog to close before the server is stopped and the toast is
        // checked.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        server.stop(0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("PERMISSION_DENIED"));
        // After the failure the form is still in the container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PostFragment);
    }

    /** Writes a post to Feed/<id> as the Drea upload chat does. */
    private static Post seed(String caption, String faceShape, String gender, String complexion,
                             String category, double score) {
        // document() with no argument gets a generated id, which is copied into the post so its id
        // field matches its path.
        DocumentReference doc = FirebaseFirestore.getInstance().collection("Feed").document();
        Post post = new Post(caption, category, "bob", gender, "bea");
        post.setId(doc.getId());
        post.setUploaderId("bea-id");
        post.setCategory(category);
        post.setFaceShape(faceShape);
        post.setSkinComplexion(complexion);
        post.setRelevanceScore(score);
        // The write is not waited on here; the callers idle or open the feed afterwards.
        doc.set(post);
        return post;
    }

    /** Waits for the picture Glide loads into the view and checks the colour at its centre. */
    private static void assertColour(int rgb, ImageView view) throws Exception {
        // Glide loads asynchronously, so this polls until loaded finds a bitmap.
        TestSupport.waitUntil(() -> loaded(view) != null);
        Bitmap picture = loaded(view);
        int shown = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        // Compares blue (shift 0), green (8) and red (16) one byte at a time, each within 8; for
        // example 0x00C000 gives green (0x00C000 >> 8) & 0xFF = 192. Alpha is never compared.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals((rgb >> shift) & 0xFF, (shown >> shift) & 0xFF, 8);
        }
    }

    /**
     * Returns the bitmap Glide put in the view, or null while none is there yet; during a
     * crossfade the view holds a TransitionDrawable whose layer 1 is the incoming image.
     */
    private static Bitmap loaded(ImageView view) {
        Drawable shown = view.getDrawable();
        if (shown instanceof TransitionDrawable) {
            shown = ((TransitionDrawable) shown).getDrawable(1).getCurrent();
        }
        return shown instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) shown).getBitmap() : null;
    }

    /**
     * Takes the next intent the feed started, or null if none is left.
     */
    private Intent next() {
        return shadowOf(feed).getNextStartedActivity();
    }

    /**
     * Reads the caption of each row in adapter order, so the list equals the order on screen.
     */
    private List<String> captions() {
        RecyclerView list = feed.findViewById(R.id.recycler_view);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            captions.add(((TextView) row(feed, i).findViewById(R.id.post_caption)).getText().toString());
        }
        return captions;
    }

    private static Post postIn(Intent intent) {
        return intent.getBundleExtra("post").getParcelable("post");
    }
}
