/*
 * Shows a two-page swipeable onboarding pager with a tab indicator and a skip button that closes
 * the screen with RESULT_OK. The pages are added to the adapter before it is attached to the
 * pager. The tabs are linked after that, so they are built from the filled adapter. The base
 * context is wrapped for Calligraphy, so fonts apply to every view this activity inflates.
 */
package ai.belvivia.android.onboarding;

import ai.belvivia.android.R;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OnboardingActivity extends AppCompatActivity {
    private static final String DREA_WELCOME_FRAGMENT_TAG = "drea_welcome_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        OnBoardingPagerAdapter pagerAdapter = new OnBoardingPagerAdapter(getSupportFragmentManager());
        // Pages appear in the order they are added; each drawable is loaded now and handed to its
        // page fragment.
        pagerAdapter.addFragment(OnBoardingFragment.newInstance(ContextCompat.getDrawable(this, R.drawable.on_boarding_page_1)));
        pagerAdapter.addFragment(OnBoardingFragment.newInstance(ContextCompat.getDrawable(this, R.drawable.on_boarding_page_2)));
        pager.setAdapter(pagerAdapter);

        TabLayout tabs = (TabLayout) findViewById(R.id.tab_layout);
        // The second argument makes the tabs rebuild themselves whenever the adapter's contents
        // change.
        tabs.setupWithViewPager(pager, true);

        FloatingActionButton skipFAB = (FloatingActionButton) findViewById(R.id.skip);
        skipFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The only place this class sets a result; leaving with back returns the default
                // RESULT_CANCELED instead.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Must be done here, before any layout is inflated, so that the wrapper is the context
        // views get their fonts from.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
