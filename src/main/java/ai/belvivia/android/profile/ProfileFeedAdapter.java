/*
 * Feeds a profile RecyclerView with a user's post images and reports taps back to the hosting
 * fragment. The fragment must implement the nested Interface, and each tap hands it the Post and
 * its ImageView so the image can act as a shared element. addPosts or refill replace the whole
 * item list. Each bound image gets the post id as its transition name, the same name
 * SwapDetailActivity sets on its image.
 */
package ai.belvivia.android.profile;

import ai.belvivia.android.R;
import ai.belvivia.android.auth.AuthActivity;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.User;
import ai.belvivia.android.utils.CircleTransform;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class ProfileFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Typed as Object so a User can sit in the list with Posts, but replacing the items drops that
     * User.
     */
    private List<Object> mPosts = new ArrayList<>();

    /**
     * Adapter position of the holder bound most recently, which need not be one on screen.
     */
    private int viewHolderPosition;

    private Interface mListener;

    ProfileFeedAdapter(User currentUser, Fragment listener) {
        mPosts.add(currentUser);
        // The cast throws ClassCastException at construction if the fragment does not implement
        // Interface.
        mListener = (Interface) listener;
    }

    ProfileFeedAdapter(Fragment listener) {
        mListener = (Interface) listener;
    }

    /**
     * Returning the position gives each row its own view type, so a holder is only reused for the
     * same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Returns the live list, not a copy. Changes made through it show only after a notify call.
     */
    @NonNull
    List<Object> getItems() {
        return mPosts;
    }

    int getCurrentViewPosition() {
        return viewHolderPosition;
    }

    /**
     * Does the same as refill: drops every item, the User included, then redraws all rows with
     * notifyDataSetChanged.
     */
    void addPosts(List<Post> posts) {
        mPosts.clear();
        mPosts.addAll(posts);
        notifyDataSetChanged();
    }

    public interface Interface{
        void onPostClicked(Post post, ImageView imageView);
    }

    /**
     * viewType is ignored, so every row gets the post layout and a UserPostsViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_profile_feed_layout, parent, false);
        return new UserPostsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Overwritten on each bind, so it tracks the last row bound, not the one being viewed.
        viewHolderPosition = holder.getAdapterPosition();
        UserPostsViewHolder userPostsViewHolder = (UserPostsViewHolder) holder;
        userPostsViewHolder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return mPosts.size();
    }

    public void refill(List<Post> items) {
        mPosts.clear();
        mPosts.addAll(items);
        notifyDataSetChanged();
    }

    class UserPostsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Post post;
        ImageView hairModelImage;

        UserPostsViewHolder(View itemView) {
            super(itemView);
            hairModelImage = itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
        }

        void bindView(int position) {

            // The item at this position is cast to Post, so it has to be a Post.
            post = (Post) mPosts.get(position);

            Glide.with(itemView.getContext().getApplicationContext())
                    .load(post.getImageUrl())
                    .fitCenter()
                    .placeholder(ContextCompat.getDrawable(itemView.getContext(), R.drawable.placeholder_image))
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(hairModelImage);
            // ViewCompat applies the name only on versions that support transitions. The post id
            // keeps the names unique across rows.
            ViewCompat.setTransitionName(hairModelImage, post.getId());
        }

        @Override
        public void onClick(View view) {
            // post is whatever this holder was last bound to, so the listener gets the row as it
            // shows now.
            mListener.onPostClicked(post, hairModelImage);
        }
    }

    /**
     * Header row for the user: it shows the avatar, name and counts, and handles logout the same
     * way as ProfileActivity.
     */
    private class UserProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView userImage;
        TextView usernameLabel;
        TextView postCountLabel;
        TextView swapCountLabel;
        Button logoutButton;

        UserProfileViewHolder(View itemView) {
            super(itemView);

            userImage = (ImageView) itemView.findViewById(R.id.user_image);
            usernameLabel = (TextView) itemView.findViewById(R.id.username);
            postCountLabel = (TextView) itemView.findViewById(R.id.post_count);
            swapCountLabel = (TextView) itemView.findViewById(R.id.swap_count);
            logoutButton = (Button) itemView.findViewById(R.id.logout_button);

            logoutButton.setOnClickListener(this);
        }

        void bindView(int position) {

            // Expects the item at this position to be a User.
            User currentUser = (User) mPosts.get(position);

            Glide.with(itemView.getContext())
                    .load(currentUser.getPhotoUrl())
                    .crossFade()
                    .thumbnail(0.5f)
                    .fitCenter()
                    .placeholder(R.color.dark_gray)
                    .bitmapTransform(new CircleTransform(itemView.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(userImage);
            usernameLabel.setText(currentUser.getUsername());
            postCountLabel.setText(String.valueOf(currentUser.getPostCount()));
            swapCountLabel.setText(String.valueOf(currentUser.getSwapCount()));

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.logout_button:
                    FirebaseAuth.getInstance().signOut();
                    Intent authActivity = new Intent(itemView.getContext(), AuthActivity.class);
                    authActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // NEW_TASK also lets a context that may not be an activity start the sign-in
                    // screen. With CLEAR_TASK it ends the current task first.
                    authActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    itemView.getContext().startActivity(authActivity);
            }
        }
    }


}
