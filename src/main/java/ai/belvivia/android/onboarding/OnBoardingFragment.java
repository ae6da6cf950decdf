package ai.belvivia.android.onboarding;

import ai.belvivia.android.R;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One onboarding page: a single full-page image.
 */
public class OnBoardingFragment extends Fragment {

    private Drawable mPageImage;

    public OnBoardingFragment() {
        // Required empty public constructor
    }

    /**
     * The image is held only in a field, so create pages through this method.
     */
    public static OnBoardingFragment newInstance(Drawable pageImage) {
        OnBoardingFragment onBoardingFragment = new OnBoardingFragment();
        onBoardingFragment.mPageImage = pageImage;
        return onBoardingFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);
        ImageView pageImage = view.findViewById(R.id.image);
        pageImage.setImageDrawable(mPageImage);
        return view;
    }
}
