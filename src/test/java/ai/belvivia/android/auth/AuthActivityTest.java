/*
 * Robolectric test that follows a returning user through the real screens. It stores a complete
 * profile, signs in on the launcher's form, and follows each started intent by hand into the feed
 * and then the profile. It then checks that logout clears the task back to a sign-in form that
 * stays put.
 */
package ai.belvivia.android.auth;

import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.feed.FeedActivity;
import ai.belvivia.android.model.User;
import ai.belvivia.android.profile.ProfileActivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static ai.belvivia.android.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher signs a returning user in to the feed; logout from the profile comes back to it. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    // A returning user signs in on the form, lands in the feed, opens the profile and logs out to the form.
    @Test
    public void returningUserReachesFeedAndLogsOutToSignInForm() {
        // Signing in once creates the account and yields its uid; getResult is read without
        // idling, so this relies on the task being done on return.
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("cleo@example.com", "pw")
                .getResult().getUser().getUid();
        // The user is signed out again so that the form, not an existing session, does the
        // sign-in.
        FirebaseAuth.getInstance().signOut();
        User profile = new User();
        profile.setId(uid);
        profile.setUsername("cleo");
        profile.setGender("female");
        profile.setFaceShape("round");
        profile.setComplexion("light");
        // A finished profile with magicProfileCreated set is what the welcome-chat test's fresh
        // address lacks; there, sign-in leads to onboarding instead of the feed.
        profile.setMagicProfileCreated(true);
        FirebaseFirestore.getInstance().collection("Users").document(uid).set(profile);
        // Runs the queued write so the profile is stored before the launcher reads it.
        TestSupport.idle();

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals(View.VISIBLE, auth.findViewById(R.id.auth_form).getVisibility());
        ((EditText) auth.findViewById(R.id.email)).setText("cleo@example.com");
        ((EditText) auth.findViewById(R.id.password)).setText("pw");
        click(auth, R.id.sign_in_button);
        Intent feed = shadowOf(auth).getNextStartedActivity();
        assertEquals(FeedActivity.class.getName(), feed.getComponent().getClassName());
        assertTrue(auth.isFinishing());
        // The value round is set only in the stored profile above, so this shows the current user
        // was loaded from it.
        assertEquals("round", BelviVia.getCurrentUser().getFaceShape());

        Activity feedActivity = Robolectric.buildActivity(FeedActivity.class, feed).setup().get();
        TestSupport.idle();
        click(feedActivity, R.id.user_image);
        Intent profileIntent = shadowOf(feedActivity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        Activity profileActivity = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
        assertEquals("cleo", ((TextView) profileActivity.findViewById(R.id.username)).getText().toString());

        click(profileActivity, R.id.logout_button);
        Intent back = shadowOf(profileActivity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), back.getComponent().getClassName());
        // Masking limits the check to these two flags, so other flags on the intent do not fail
        // it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                back.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        AuthActivity again = Robolectric.buildActivity(AuthActivity.class, back).setup().get();
        TestSupport.idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.auth_form).getVisibility());
        // With nobody signed in, the relaunched form must start no activity by itself.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
