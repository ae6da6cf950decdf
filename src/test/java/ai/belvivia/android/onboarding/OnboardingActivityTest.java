/*
 * Signs in through AuthActivity, follows the intent it starts for a result into
 * OnboardingActivity, and checks the two-page pager, its tab dots and the result Skip sets.
 */
package ai.belvivia.android.onboarding;

import ai.belvivia.android.R;
import ai.belvivia.android.TestSupport;
import ai.belvivia.android.auth.AuthActivity;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding, as the launcher starts it for a new user. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    // Two pages with a tab dot each, swipeable; Skip finishes with RESULT_OK.
    @Test
    public void twoPagesWithDotsAndSkipReturnsOk() {
        // The email and password entered below lead sign-in to start onboarding, as checked below.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.email)).setText("dee@example.com");
        ((EditText) auth.findViewById(R.id.password)).setText("pw");
        auth.findViewById(R.id.sign_in_button).performClick();
        TestSupport.idle();
        // Onboarding is started for a result, so the ForResult queue holds its intent.
        Intent intent = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(OnboardingActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the same intent, so it receives whatever extras the sign-in screen added.
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        ViewPager pager = onboarding.findViewById(R.id.viewpager);
        TabLayout dots = onboarding.findViewById(R.id.tab_layout);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getTabCount());
        assertNotNull(((ImageView) pager.findViewById(R.id.image)).getDrawable());
        // Moves to the second page; idle lets the tab dots follow before the selection is read.
        pager.setCurrentItem(1);
        TestSupport.idle();
        assertEquals(1, dots.getSelectedTabPosition());

        onboarding.findViewById(R.id.skip).performClick();
        // Skip both sets RESULT_OK and finishes the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
        assertTrue(onboarding.isFinishing());
    }
}
