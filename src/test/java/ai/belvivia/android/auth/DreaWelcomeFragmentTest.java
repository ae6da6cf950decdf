package ai.belvivia.android.auth;

import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.camera.CameraActivity;
import ai.belvivia.android.feed.FeedActivity;
import ai.belvivia.android.model.User;
import ai.belvivia.android.onboarding.OnboardingActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static ai.belvivia.android.TestSupport.click;
import static ai.belvivia.android.TestSupport.pass;
import static ai.belvivia.android.TestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the Drea welcome chat signs a new user up, from the launcher's sign-in onwards. */
@RunWith(RobolectricTestRunner.class)
public class DreaWelcomeFragmentTest {

    // A new address signs up: username, gender, selfie (Storage), face shape, complexion; saved, feed opens.
    @Test
    public void newUserSignsUpInTheWelcomeChat() throws Exception {
        AuthActivity auth = openWelcomeChat("ada@example.com");
        assertNull(auth.getSupportActionBar());
        answerUsername(auth, " Ada ");
        pass(5);
        assertTrue(chat(auth).matches("(?s).*Good \\w+ ada\n.*"));
        ((RadioButton) auth.findViewById(R.id.male)).setChecked(true);
        click(auth, R.id.gender_button);
        pass(2);
        click(auth, R.id.camera_button);
        Intent camera = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("startedForResult", false));
        File selfie = new File(auth.getCacheDir(), "IMG_selfie.jpg");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", selfie);
        shadowOf(auth).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra(CameraActivity.FILE_PATH_ARG, selfie.getAbsolutePath()));
        pass(2);
        assertTrue(chat(auth).contains("Photo saved successfully."));
        click(auth, R.id.oval_shape);
        pass(2);
        click(auth, R.id.chocolate_complexion);
        pass(6);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        User saved = stored("Users", uid).toObject(User.class);
        assertEquals("ada", saved.getUsername());
        assertEquals("male", saved.getGender());
        assertEquals("oval", saved.getFaceShape());
        assertEquals("chocolate", saved.getComplexion());
        assertTrue(saved.isMagicProfileCreated());
        assertTrue(new File(Uri.parse(saved.getPhotoUrl()).getPath()).isFile());
        assertEquals("ada", BelviVia.getCurrentUser().getUsername());
        assertEquals(FeedActivity.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    // A taken username is refused and asked for again; a blank one is ignored.
    @Test
    public void takenUsernameIsAskedAgainAndBlankIsIgnored() throws Exception {
        User other = new User();
        other.setId("other");
        other.setUsername("ada");
        FirebaseFirestore.getInstance().collection("Users").document("other").set(other);
        AuthActivity auth = openWelcomeChat("bea@example.com");

        answerUsername(auth, "   ");
        assertFalse(chat(auth).contains("Checking username"));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.username_container).getVisibility());

        answerUsername(auth, "ADA");
        pass(2);
        String chat = chat(auth);
        assertTrue(chat.contains("That username is already taken."));
        assertEquals(2, chat.split("Choose a username", -1).length - 1);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.username_container).getVisibility());

        answerUsername(auth, "bea");
        pass(5);
        assertTrue(chat(auth).matches("(?s).*Good \\w+ bea\n.*"));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.gender_container).getVisibility());
        assertEquals("ada", stored("Users", "other").toObject(User.class).getUsername());
    }

    /** Signs a new address in from the form, skips onboarding, and waits for the username question. */
    private static AuthActivity openWelcomeChat(String email) {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.email)).setText(email);
        ((EditText) auth.findViewById(R.id.password)).setText("secret");
        click(auth, R.id.sign_in_button);
        ShadowActivity.IntentForResult onboarding = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(OnboardingActivity.class.getName(), onboarding.intent.getComponent().getClassName());
        shadowOf(auth).receiveResult(onboarding.intent, Activity.RESULT_OK, null);
        pass(3);
        assertTrue(chat(auth).contains("Choose a username"));
        return auth;
    }

    private static void answerUsername(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.username_field)).setText(name);
        click(activity, R.id.username_button);
    }

    /** The text of every line the chat shows. */
    private static String chat(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.findViewById(R.id.conversation_recycler_view), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
