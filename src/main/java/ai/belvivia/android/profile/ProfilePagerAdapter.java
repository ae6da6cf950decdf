/*
 * Supplies a two-page pager on the profile screen: page 0 shows uploads and page 1 shows swaps,
 * each titled from a string resource. Both fragments are created once in the constructor, and
 * getItem hands back those same two instances on every request.
 */
package ai.belvivia.android.profile;

import ai.belvivia.android.R;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ProfilePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Used only to resolve the page title strings.
     */
    private Context mContext;
    private UploadsFragment uploadsFragment;
    private SwapsFragment swapsFragment;

    public ProfilePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        uploadsFragment = new UploadsFragment();
        swapsFragment = new SwapsFragment();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = uploadsFragment;
                break;
            case 1:
                fragment = swapsFragment;
                break;
        }

        return fragment;
    }


    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions other than 0 and 1 give a null title; getCount keeps the pager to those two
        // pages.
        String title = null;
        switch (position) {
            case 0:
                title = mContext.getString(R.string.uploads);
                break;
            case 1:
                title = mContext.getString(R.string.swaps);
                break;
        }

        return title;
    }
}
