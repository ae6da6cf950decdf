/*
 * Feeds a grid of post images from an in-memory list, which the fragment replaces whole through
 * refill or addPosts. Each holder binds one Post and shows its image, using the post id as the
 * image's transition name. A tap hands the post and its image to the owning fragment through
 * Interface, which opens the detail screen with a shared-element animation.
 */
package ai.belvivia.android.discover;

import ai.belvivia.android.R;
import ai.belvivia.android.model.Post;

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

class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adapter position of the holder bound most recently, returned by getCurrentViewPosition.
     */
    private int viewHolderPosition;
    private List<Object> mPosts;
    private Interface mListener;

    /**
     * The fragment passed in must implement Interface; otherwise this cast throws
     * ClassCastException.
     */
    DiscoverAdapter(Fragment listener) {
        mPosts = new ArrayList<>();
        mListener = (Interface) listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the position it was
        // created for.
        return position;
    }

    @NonNull
    List<Object> getItems() {
        return mPosts;
    }

    int getCurrentViewPosition(){
        return this.viewHolderPosition;
    }

    void addPosts(List<Post> posts) {
        mPosts.clear();
        // The list is cleared before its size is read, so the range always starts at 0. For
        // example, 12 posts give notifyItemRangeInserted(0, 12).
        int currentSize = mPosts.size();
        int amountInserted = posts.size();
        mPosts.addAll(posts);
        notifyItemRangeInserted(currentSize, amountInserted);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_feed_layout, parent, false);
        return new DiscoverPostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        viewHolderPosition = holder.getAdapterPosition();
        DiscoverPostViewHolder discoverPostViewHolder = (DiscoverPostViewHolder) holder;
        discoverPostViewHolder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return mPosts.size();
    }

    void refill(List<Post> items) {
        mPosts.clear();
        mPosts.addAll(items);
        notifyDataSetChanged();
    }

    class DiscoverPostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Post post;
        ImageView hairModelImage;

        DiscoverPostViewHolder(View itemView) {
            super(itemView);
            hairModelImage = itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
        }

        void bindView(int position) {
            // mPosts holds Objects, so each entry must be a Post for this cast to succeed.
            // addPosts and refill add only Posts.
            post = (Post) mPosts.get(position);
            Glide.with(itemView.getContext().getApplicationContext())
                    .load(post.getImageUrl())
                    .fitCenter()
                    .placeholder(ContextCompat.getDrawable(itemView.getContext(), R.drawable.placeholder_image))
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(hairModelImage);
            // DiscoverFragment reads this name back with ViewCompat.getTransitionName to start its
            // scene transition for this image.
            ViewCompat.setTransitionName(hairModelImage, post.getId());
        }

        @Override
        public void onClick(View v) {
            // Passes the post bound last to this holder, so bindView must have run before a tap.
            mListener.onPostClicked(post, hairModelImage);
        }
    }

    public interface Interface {
        void onPostClicked(Post post, ImageView hairModelImageView);
    }
}
