package ai.belvivia.android;

import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.model.User;
import ai.belvivia.server.AiServer;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the tests share: the stand-in AI server, the main looper, and a signed-in user whose
 * profile is in Users/&lt;uid&gt;.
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
}
