package ai.belvivia.android.profile;

import ai.belvivia.android.R;
import ai.belvivia.android.model.Swap;
import ai.belvivia.android.post.SwapDetailActivity;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import java.util.List;

/**
 * The profile's Swaps tab: a grid of the current user's swaps. Tapping one opens
 * SwapDetailActivity with a shared-image transition.
 */
public class SwapsFragment extends ProfileTabFragment<Swap> implements SwapsAdapter.Interface {

    private SwapsAdapter mAdapter;

    public SwapsFragment() {
        super(R.layout.fragment_swaps, "SwapRoom", Swap.class, SwapDetailActivity.class, "swaps");
    }

    @Override
    RecyclerView.Adapter<?> createAdapter() {
        mAdapter = new SwapsAdapter(this);
        return mAdapter;
    }

    @Override
    void showItems(List<Swap> swaps) {
        mAdapter.addSwaps(swaps);
    }

    @Override
    public void onPostClicked(Swap swap, ImageView imageView) {
        openDetail(swap, imageView);
    }
}
