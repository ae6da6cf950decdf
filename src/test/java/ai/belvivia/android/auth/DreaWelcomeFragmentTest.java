/*
 * Robolectric tests of the welcome chat that signs new users up, driven through the launcher's
 * form, onboarding and the scripted chat. They set fields, click buttons and let the main looper's
 * clock run. Helpers read the chat by gathering the text of every TextView under its recycler
 * view, and answer each question in turn. FormHost hosts the user-details form alone, so its
 * callback can be watched across recreation and detach.
 */
package ai.belvivia.android.auth;

import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.camera.CameraActivity;
import ai.belvivia.android.feed.FeedActivity;
import ai.belvivia.android.model.User;
import ai.belvivia.android.onboarding.OnboardingActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import org.robolectric.android.controller.ActivityController;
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

/** The Drea welcome chat signs a new user up, from the launcher's sign-in onwards. */
@RunWith(RobolectricTestRunner.class)
public class DreaWelcomeFragmentTest {

    // A new address signs up: username, gender, selfie (Storage), face shape, complexion; saved, feed opens.
    @Test
    public void newUserSignsUpInTheWelcomeChat() throws Exception {
        // A fresh address has no stored profile, so sign-in leads through onboarding into the
        // chat.
        AuthActivity auth = openWelcomeChat("ada@example.com");
        assertNull(auth.getSupportActionBar());
        answerChat(auth);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        User saved = stored("Users", uid).toObject(User.class);
        assertEquals("ada", saved.getUsername());
        assertEquals("male", saved.getGender());
        assertEquals("oval", saved.getFaceShape());
        assertEquals("chocolate", saved.getComplexion());
        assertTrue(saved.isMagicProfileCreated());
        // The selfie ends up behind a URI whose path is a real local file.
        assertTrue(new File(Uri.parse(saved.getPhotoUrl()).getPath()).isFile());
        assertEquals("ada", BelviVia.getCurrentUser().getUsername());
        assertEquals(FeedActivity.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    // A taken username is refused and asked for again; a blank one is ignored.
    @Test
    public void takenUsernameIsAskedAgainAndBlankIsIgnored() throws Exception {
        // Another account already holds the username ada, in lowercase.
        User other = new User();
        other.setId("other");
        other.setUsername("ada");
        FirebaseFirestore.getInstance().collection("Users").document("other").set(other);
        AuthActivity auth = openWelcomeChat("bea@example.com");

        // Whitespace only: no check starts and the username row stays open.
        answerUsername(auth, "   ");
        assertFalse(chat(auth).contains("Checking username"));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.username_container).getVisibility());

        // ADA must collide with the stored ada, so the comparison ignores case, as answerChat's "
        // Ada " becoming ada also shows.
        answerUsername(auth, "ADA");
        pass(2);
        String chat = chat(auth);
        assertTrue(chat.contains("That username is already taken."));
        // Split with limit -1 keeps trailing empty parts, so the number of pieces minus one counts
        // occurrences; 2 means the question was asked again.
        assertEquals(2, chat.split("Choose a username", -1).length - 1);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.username_container).getVisibility());

        answerUsername(auth, "bea");
        pass(5);
        // The (?s) flag lets .* span lines, and \w+ accepts whichever greeting word comes before
        // the name.
        assertTrue(chat(auth).matches("(?s).*Good \\w+ bea\n.*"));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.gender_container).getVisibility());
        // The refused attempts left the other user's document untouched.
        assertEquals("ada", stored("Users", "other").toObject(User.class).getUsername());
    }

    // A failed profile save opens no feed; answering the complexion again saves it.
    @Test
    public void failedProfileSaveIsToldAndAnsweredAgain() throws Exception {
        AuthActivity auth = openWelcomeChat("ada@example.com");
        // A one-element array is used because the lambda cannot assign a captured local.
        boolean[] failed = {false};
        // The listener throws on the first write only, so the first profile save fails and any
        // later one succeeds.
        FirebaseFirestore.getInstance().addWriteListener(() -> {
            if (!failed[0]) {
                failed[0] = true;
                throw new IllegalStateException("PERMISSION_DENIED");
            }
        });
        answerChat(auth);
        assertTrue(chat(auth).contains("An error occurred while creating your profile, please try again."));
        // The failed save leaves no current user and keeps the chat open.
        assertNull(BelviVia.getCurrentUser());
        assertFalse(auth.isFinishing());

        // Answering the complexion again retries the save, this time with dark.
        click(auth, R.id.dark_complexion);
        pass(2);
        assertEquals("dark", BelviVia.getCurrentUser().getComplexion());
        assertTrue(auth.isFinishing());
    }

    // The form keeps its user through a recreation; a check answering after detach hands nothing over.
    @Test
    public void formProceedsAfterRecreationAndNotAfterDetach() {
        ActivityController<FormHost> controller = Robolectric.buildActivity(FormHost.class).setup();
        // Recreation passes a saved state, so FormHost adds no second fragment, and the restored
        // fragment must still hold its user.
        controller.recreate();
        FormHost host = controller.get();
        ((EditText) host.findViewById(R.id.username_field)).setText("Ada");
        ((RadioButton) host.findViewById(R.id.male)).setChecked(true);
        click(host, R.id.proceed_button);
        // Ada was typed and ada was handed over, so the form lowercases the name.
        assertEquals("ada", host.proceeded.getUsername());
        assertEquals("male", host.proceeded.getGender());

        host.proceeded = null;
        // The button is clicked without idling and the fragment is removed at once, so the check's
        // answer arrives after detach.
        host.findViewById(R.id.proceed_button).performClick();
        host.getSupportFragmentManager().beginTransaction()
                .remove(host.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        TestSupport.idle();
        assertNull(host.proceeded);
    }

    /** Answers every question of the welcome chat: ada, male, a selfie, oval, chocolate. */
    private static void answerChat(AuthActivity auth) throws Exception {
        // Leading and trailing spaces and the capital are dropped, so the chat greets ada.
        answerUsername(auth, " Ada ");
        pass(5);
        assertTrue(chat(auth).matches("(?s).*Good \\w+ ada\n.*"));
        ((RadioButton) auth.findViewById(R.id.male)).setChecked(true);
        click(auth, R.id.gender_button);
        pass(2);
        click(auth, R.id.camera_button);
        // The camera is started for a result and told so through the startedForResult extra.
        Intent camera = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("startedForResult", false));
        // A 64x64 black JPEG in the cache folder is handed back as if the camera had taken it.
        File selfie = new File(auth.getCacheDir(), "IMG_selfie.jpg");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", selfie);
        shadowOf(auth).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra(CameraActivity.FILE_PATH_ARG, selfie.getAbsolutePath()));
        pass(2);
        assertTrue(chat(auth).contains("Photo saved successfully."));
        click(auth, R.id.oval_shape);
        pass(2);
        click(auth, R.id.chocolate_complexion);
        // Six seconds let the scripted replies and the profile save finish before callers check.
        pass(6);
    }

    /** Signs a new address in from the form, skips onboarding, and waits for the username question. */
    private static AuthActivity openWelcomeChat(String email) {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.email)).setText(email);
        ((EditText) auth.findViewById(R.id.password)).setText("secret");
        click(auth, R.id.sign_in_button);
        // A new address starts onboarding for a result; returning RESULT_OK then lets the chat
        // begin.
        ShadowActivity.IntentForResult onboarding = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(OnboardingActivity.class.getName(), onboarding.intent.getComponent().getClassName());
        shadowOf(auth).receiveResult(onboarding.intent, Activity.RESULT_OK, null);
        // Three seconds of looper time bring the scripted greeting up to the username question.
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
        // Only the rows the recycler view currently holds as children are read.
        StringBuilder text = new StringBuilder();
        collect(activity.findViewById(R.id.conversation_recycler_view), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // The walk is depth-first: each TextView adds its text and a newline, and any other
        // ViewGroup is searched child by child.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** A host for the form, as its Interface asks. */
    public static class FormHost extends AppCompatActivity implements UserAdditionalDetailsFragment.Interface {
        /**
         * Set by onProceed; null means the form handed nothing over.
         */
        User proceeded;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only on first creation; after recreation the fragment manager restores the fragment
            // itself.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, UserAdditionalDetailsFragment.newInstance(new User())).commit();
            }
        }

        @Override
        public void onProceed(User user) {
            proceeded = user;
        }
    }
}
