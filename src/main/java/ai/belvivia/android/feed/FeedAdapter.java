/*
 * Binds a list of feed posts to RecyclerView rows and turns taps on a row into actions. Each row's
 * holder remembers the post it last bound. Taps on the image, swap and comment buttons hand that
 * post to the Interface listener. The favourite button toggles the signed-in user's like locally,
 * recalculates the post's relevance score and merges the post back into the Firestore Feed
 * collection. The list given to the constructor is kept and changed in place by refill and
 * clearItems.
 */
package ai.belvivia.android.feed;

import ai.belvivia.android.R;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.utils.CircleTransform;
import ai.belvivia.android.utils.Utils;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

    private Interface mListener;
    private List<Post> mPosts;

    private FirebaseFirestore db;

    /**
     * The fragment passed in must implement Interface, otherwise the cast throws
     * ClassCastException.
     */
    FeedAdapter(List<Post> items, Fragment listener) {
        mPosts = items;
        mListener = (Interface) listener;

        db = FirebaseFirestore.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hairstyle_feed_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return mPosts.size();
    }

    /**
     * Clears the list the adapter was built with, refills it and redraws every row. Because the
     * list is cleared first, passing that same list as items would leave it empty.
     */
    void refill(List<Post> items) {
        mPosts.clear();
        mPosts.addAll(items);
        notifyDataSetChanged();
    }

    void clearItems() {
        mPosts.clear();
        notifyDataSetChanged();
    }

    /**
     * Listeners are set once per holder, but each click reads post and likers, which bindView
     * replaces whenever the holder is reused for another row.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView hairModelImage;
        TextView uploaderLabel;
        ImageView senderImage;
        TextView captionLabel;
        TextView timeLabel;
        FloatingActionButton swapButton;
        TextView swapCountLabel;
        TextView likeLabel;
        FloatingActionButton favouriteButton;

        /**
         * Scratch value for the score computed in onClick; it is copied into the post before
         * saving.
         */
        double relevanceScore;
        ArrayList<String> likers;
        Post post;
        int index;

        ViewHolder(View itemView) {
            super(itemView);

            hairModelImage = itemView.findViewById(R.id.image);
            uploaderLabel = itemView.findViewById(R.id.sender_name);
            senderImage = itemView.findViewById(R.id.sender_image);
            captionLabel = itemView.findViewById(R.id.post_caption);
            timeLabel = itemView.findViewById(R.id.post_time_label);
            swapButton = itemView.findViewById(R.id.swap_button);
            swapCountLabel = itemView.findViewById(R.id.swap_count);
            likeLabel = itemView.findViewById(R.id.like_count);
            favouriteButton = itemView.findViewById(R.id.favourite_button);

            hairModelImage.setOnClickListener(this);
            // Reads the post field at click time, so it swaps whichever post is bound to this row
            // when tapped.
            swapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onSwap(post);
                }
            });
            favouriteButton.setOnClickListener(this);
            itemView.findViewById(R.id.comment_button).setOnClickListener(this);
        }

        void bindView(int position) {
            index = position;
            post = mPosts.get(position);

            // The uploader avatar is cropped to a circle and fades in after a half-size thumbnail;
            // dark gray shows until it loads.
            Glide.with(itemView.getContext()).load(post.getUploaderPhotoUrl()).crossFade().thumbnail(0.5f)
                    .bitmapTransform(new CircleTransform(itemView.getContext())).placeholder(R.color.dark_gray)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(senderImage);
            // Loaded with the application context, so the request follows the application's
            // lifecycle rather than the activity's; only the source image is cached on disk.
            Glide.with(itemView.getContext().getApplicationContext()).load(post.getImageUrl()).fitCenter()
                    .placeholder(ContextCompat.getDrawable(itemView.getContext(), R.drawable.placeholder_image)).crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(hairModelImage);

            uploaderLabel.setText(post.getUploader());
            captionLabel.setText(post.getCaption());
            swapCountLabel.setText(String.valueOf(post.getSwapCount()));
            timeLabel.setText(Utils.getFormattedTime(post.getCreatedAt()));
            likeLabel.setText(String.valueOf(post.getLikers().size()));
            likers = post.getLikers();

            // Needs a signed-in Firebase user, since getCurrentUser() is dereferenced directly. A
            // filled heart marks a post the user already likes, an outlined one any other.
            if (likers.contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                favouriteButton.setImageResource(R.drawable.ic_favorite);
            } else
                favouriteButton.setImageResource(R.drawable.ic_favorite_border);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.favourite_button:
                    // Relevance changes by the like count divided by the post's age in seconds
                    if (likers.contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                        favouriteButton.setImageResource(R.drawable.ic_favorite_border);
                        // likers.size() is counted before the removal, so the unlike takes off what
                        // the like added. For example, 3 likers and an age of 600,000 ms (600 s)
                        // lower the score by 0.005. A post aged 0 ms divides by 0.0 and gives
                        // Infinity.
                        relevanceScore = post.getRelevanceScore() - (likers.size() / ((new Date().getTime() - post.getCreatedAt().getTime()) / 1000.0));
                        likers.remove(FirebaseAuth.getInstance().getCurrentUser().getUid());

                    } else {
                        favouriteButton.setImageResource(R.drawable.ic_favorite);
                        // Here likers.size() is counted after the add. Going from 2 to 3 likers on
                        // a post 600 s old raises the score by 3 / 600 = 0.005, the same amount a
                        // later unlike takes off.
                        likers.add(FirebaseAuth.getInstance().getCurrentUser().getUid());
                        relevanceScore = post.getRelevanceScore() + (likers.size() / ((new Date().getTime() - post.getCreatedAt().getTime()) / 1000.0));
                    }

                    likeLabel.setText(String.valueOf(likers.size()));

                    post.setRelevanceScore(relevanceScore);
                    // Merge overwrites only the fields Post serialises and keeps any others in the
                    // Feed document. The write is not awaited, so the icon and count change at
                    // once whatever its outcome.
                    db.collection("Feed").document(post.getId()).set(post, SetOptions.merge());
                    break;

                case R.id.image:
                    // Tapping the picture opens the swap room rather than a plain swap.
                    mListener.onViewSwapRoom(post);
                    break;

                case R.id.comment_button:
                    mListener.onViewComments(post, post.getId());
                    break;
            }
        }
    }

    public interface Interface {
        void onSwap(Post post);

        void onViewSwapRoom(Post post);

        void onViewComments(Post post, String postID);
    }
}
