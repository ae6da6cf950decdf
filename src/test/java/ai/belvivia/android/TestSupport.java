package ai.belvivia.android;

import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.auth.AuthActivity;
import ai.belvivia.android.discover.DiscoverActivity;
import ai.belvivia.android.feed.FeedActivity;
import ai.belvivia.android.model.User;
import ai.belvivia.server.AiServer;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the tests share: the stand-in AI server, the main looper, a signed-in user whose profile
 * is in Users/&lt;uid&gt;, the screens the launcher leads to, stored documents, pictures and storage.
 */
public final class TestSupport {
    private static AiServer sServer;

    private TestSupport() {
    }

    /** Starts the stand-in AI server once and points BelviViaApiClient at it. */
    public static void useServer() throws IOException {
        if (sServer == null) {
            sServer = AiServer.start(0);
        }
        System.setProperty(BelviViaApiClient.SERVER_URL_PROPERTY, "http://127.0.0.1:" + sServer.getPort());
    }

    /** Runs what is posted to the main thread, as a phone would between two touches. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on for seconds, as the scripted chats need. */
    public static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps the view, checking it took the click, and runs what that posts. */
    public static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /** Idles the main looper until the condition holds, for work that crosses other threads. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Signs in username@example.com and stores the user's finished profile, as the welcome chat
     * leaves it: female, oval face, dark complexion.
     */
    public static User signIn(String username) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(username + "@example.com", "secret");
        idle();
        User user = new User();
        user.setId(FirebaseAuth.getInstance().getCurrentUser().getUid());
        user.setUsername(username);
        user.setGender("female");
        user.setFaceShape("oval");
        user.setComplexion("dark");
        user.setMagicProfileCreated(true);
        FirebaseFirestore.getInstance().collection("Users").document(user.getId()).set(user);
        idle();
        BelviVia.setCurrentUser(user);
        return user;
    }

    /** Starts the launcher with the signed-in user and builds the feed it opens. */
    public static FeedActivity openFeed() {
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        idle();
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class,
                shadowOf(auth).getNextStartedActivity()).setup().get();
        idle();
        return feed;
    }

    /** Opens the feed from the launcher, taps its discover button and builds the Discover it starts. */
    public static DiscoverActivity openDiscover() {
        FeedActivity feed = openFeed();
        feed.findViewById(R.id.discover_button).performClick();
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        idle();
        return discover;
    }

    /** The row at position of the activity's recycler_view list. */
    public static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The stored document collection/id, read as the app reads it. */
    public static DocumentSnapshot stored(String collection, String id) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        idle();
        return task.getResult();
    }

    /** A width x height JPEG of one colour (0xRRGGBB) in a temporary file. */
    public static File picture(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < width * height; i++) image.setRGB(i % width, i / width, rgb);
        File file = File.createTempFile("picture", ".jpg");
        file.deleteOnExit();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** A phone's shared storage: mounted, with Pictures inside the external storage folder. */
    public static void mountStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // FileProvider keeps its roots in a static cache; each test's new app has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
