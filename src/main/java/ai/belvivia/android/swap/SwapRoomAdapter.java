/*
 * Lists SwapRoom entries in a RecyclerView, with one image and a yes and a no vote button per row.
 * Binding colors the button the signed-in user has already chosen. Tapping a button moves the
 * user's uid between the two voter lists, recolors both buttons and merges the Swap back into
 * Firestore. The swap score is then recomputed and written again. refill and clearItems change the
 * list passed to the constructor in place.
 */
package ai.belvivia.android.swap;

import ai.belvivia.android.R;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.Swap;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.List;

public class SwapRoomAdapter extends RecyclerView.Adapter<SwapRoomAdapter.ViewHolder> {

    public interface Interface {
        void onSwap(Post modelPost);
        void onViewComments(Post modelPost, String postId);
    }

    /**
     * Same list object the caller passed in; refill and clearItems change it in place instead of
     * replacing it.
     */
    private List<Swap> mSwaps;
    private FirebaseFirestore db;

    SwapRoomAdapter(List<Swap> items) {
        mSwaps = items;
        db = FirebaseFirestore.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_swap_room_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return mSwaps.size();
    }

    /**
     * Replaces the contents in place and rebinds every row.
     */
    void refill(List<Swap> items) {
        mSwaps.clear();
        mSwaps.addAll(items);
        notifyDataSetChanged();
    }

    void clearItems() {
        mSwaps.clear();
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView hairModelImage;
        FloatingActionButton yesButton;
        FloatingActionButton noButton;
        Swap swap;
        ArrayList<String> yesVoters;
        ArrayList<String> noVoters;
        int blueColor, redColor;
        /**
         * Background tint read from the layout once per holder; restoring it resets a button to
         * its unvoted look.
         */
        ColorStateList layoutTint;
        double swapScore;
        double relevanceScore;

        ViewHolder(View itemView) {
            super(itemView);
            hairModelImage = itemView.findViewById(R.id.image);
            yesButton = itemView.findViewById(R.id.yes_button);
            noButton = itemView.findViewById(R.id.no_button);

            yesButton.setOnClickListener(this);
            noButton.setOnClickListener(this);

            blueColor = ContextCompat.getColor(itemView.getContext(), R.color.blue);
            redColor = ContextCompat.getColor(itemView.getContext(), R.color.red);
            layoutTint = yesButton.getBackgroundTintList();
        }

        /**
         * Requires a signed-in Firebase user and non-null voter lists, since both lists are
         * searched for the current uid.
         */
        void bindView(int position) {
            swap = mSwaps.get(position);

            Glide.with(itemView.getContext().getApplicationContext())
                    .load(swap.getImageUrl())
                    .fitCenter()
                    .placeholder(ContextCompat.getDrawable(itemView.getContext(), R.drawable.placeholder_image))
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(hairModelImage);

            yesVoters = swap.getYesVoters();
            noVoters = swap.getNoVoters();
            // A recycled holder may still show another row's vote, so both buttons start plain.
            yesButton.getDrawable().clearColorFilter();
            yesButton.setBackgroundTintList(layoutTint);
            noButton.getDrawable().clearColorFilter();
            noButton.setBackgroundTintList(layoutTint);
            // The yes list is checked first, so a uid found in both lists shows only as a yes
            // vote.
            if (yesVoters.contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                yesButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                yesButton.setBackgroundTintList(ColorStateList.valueOf(blueColor));
            } else if (noVoters.contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                noButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                noButton.setBackgroundTintList(ColorStateList.valueOf(redColor));
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.no_button:
                    if (!noVoters.contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                        noButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        noButton.setBackgroundTintList(ColorStateList.valueOf(redColor));

                        // The other button is drawn inverted, with a white background and a
                        // colored icon, unlike bindView's plain reset.
                        yesButton.getDrawable().setColorFilter(blueColor, PorterDuff.Mode.SRC_IN);
                        yesButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));

                        noVoters.add(FirebaseAuth.getInstance().getCurrentUser().getUid());
                        // ArrayList.remove(Object) drops the first equal uid and does nothing when
                        // the uid is absent.
                        yesVoters.remove(FirebaseAuth.getInstance().getCurrentUser().getUid());
                        swap.setNoVoters(noVoters);
                        swap.setYesVoters(yesVoters);

                        db.collection("SwapRoom").document(swap.getId()).set(swap, SetOptions.merge());
                    }
                    break;

                case R.id.yes_button:
                    if (!yesVoters.contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                        yesButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        yesButton.setBackgroundTintList(ColorStateList.valueOf(blueColor));

                        noButton.getDrawable().setColorFilter(redColor, PorterDuff.Mode.SRC_IN);
                        noButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));


                        noVoters.remove(FirebaseAuth.getInstance().getCurrentUser().getUid());
                        yesVoters.add(FirebaseAuth.getInstance().getCurrentUser().getUid());
                        swap.setNoVoters(noVoters);
                        swap.setYesVoters(yesVoters);

                        db.collection("SwapRoom").document(swap.getId()).set(swap, SetOptions.merge());
                    }
                    break;
            }

            // update swap score
            swap.setSwapScore(((double) swap.getYesVoters().size() / (swap.getYesVoters().size() + swap.getNoVoters().size())) * 10.0);
            db.collection("SwapRoom").document(swap.getId()).set(swap, SetOptions.merge());
        }
    }
}
