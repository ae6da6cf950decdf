/*
 * Shows a list of swaps as image tiles in a RecyclerView and reports taps to the fragment that
 * created it. addSwaps replaces the whole list and triggers a full rebind. Each bind loads the
 * swap image with Glide and sets the swap id as the image's transition name. A tap hands the bound
 * swap and its image view to the listener.
 */
package ai.belvivia.android.profile;

import ai.belvivia.android.R;
import ai.belvivia.android.model.Swap;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class SwapsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Swap> mSwaps = new ArrayList<>();
    private int viewHolderPosition;
    private SwapsAdapter.Interface mListener;

    /**
     * The fragment is cast to Interface here, so a fragment that does not implement it fails at
     * construction with a ClassCastException.
     */
    SwapsAdapter(Fragment listener) {
        mListener = (Interface) listener;
    }

    @Override
    public int getItemViewType(int position) {
        return position; // make every item as different types
    }

    /**
     * Returns the adapter's own backing list, so changes made through it skip the notify calls
     * that addSwaps makes.
     */
    @NonNull
    List<Swap> getItems() {
        return mSwaps;
    }

    /**
     * Holds the adapter position of the holder bound most recently, not necessarily the one on
     * screen or the one tapped.
     */
    int getCurrentViewPosition() {
        return viewHolderPosition;
    }

    void addSwaps(List<Swap> swaps) {
        mSwaps.clear();
        mSwaps.addAll(swaps);
        notifyDataSetChanged();
    }

    /**
     * Every position is its own view type, so the pool never hands a holder from one position to
     * another, and each position inflates its own layout here.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_profile_feed_layout, parent, false);
        return new UserPostsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        viewHolderPosition = holder.getAdapterPosition();
        UserPostsViewHolder viewHolder = (UserPostsViewHolder) holder;
        viewHolder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return mSwaps.size();
    }

    class UserPostsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView hairModelImage;
        Swap swap;

        UserPostsViewHolder(View itemView) {
            super(itemView);
            hairModelImage = itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
        }

        void bindView(int position) {
            swap = mSwaps.get(position);
            Glide.with(itemView.getContext().getApplicationContext())
                    .load(swap.getImageUrl())
                    .fitCenter()
                    .placeholder(ContextCompat.getDrawable(itemView.getContext(), R.drawable.placeholder_image))
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(hairModelImage);
            ViewCompat.setTransitionName(hairModelImage, swap.getId());
        }

        @Override
        public void onClick(View view) {
            mListener.onPostClicked(swap, hairModelImage);
        }
    }

    public interface Interface {
        void onPostClicked(Swap swap, ImageView transitionView);
    }
}
