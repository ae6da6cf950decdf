/*
 * Shows one feed post, received as a Parcelable, with the uploader's avatar and name, the image,
 * the time, and the like and swap counts. From here the user can open comments, like or unlike,
 * open the swap screens, or, for their own post, delete it after confirming. A like toggle updates
 * the local likers list and recomputes the relevance score from the post's age. It then merges the
 * whole post into its Firestore document in "Feed". The enter transition is postponed at the start
 * of onCreate and released at its end. On Lollipop and later the details panel fades in once the
 * shared image has finished moving; on older versions it fades in at once.
 */
package ai.belvivia.android.post;

import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.comment.CommentActivity;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.User;
import ai.belvivia.android.swap.SwapActivity;
import ai.belvivia.android.utils.CircleTransform;
import ai.belvivia.android.utils.ImageTransformTransition;
import ai.belvivia.android.utils.Utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Explode;
import android.transition.Fade;
import android.transition.Transition;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.Date;

public class PostDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Taken from the launching intent; the like toggle changes it in place before writing it back.
     */
    private Post post;

    private TextView
            uploaderLabel,
            timeLabel,
            likeLabel,
            swapCountLabel;

    private ImageButton
            favouriteButton,
            swapButton;

    private ImageView
            hairModelImage,
            senderImage;

    /**
     * Uids of users who liked the post; the favourite button adds or removes the current uid, and
     * its size is the shown like count.
     */
    private ArrayList<String> likers;

    /**
     * Working value for the like toggle, reloaded from the post's stored score each time before it
     * is adjusted.
     */
    private double relevanceScore;

    /**
     * Read at construction, before onCreate runs, so it reflects whoever is signed in when the
     * activity object is created.
     */
    private User mCurrentUser = BelviVia.getCurrentUser();

    private FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        // Holds the enter animation until the views below are bound;
        // supportStartPostponedEnterTransition at the end of onCreate releases it.
        supportPostponeEnterTransition();

        db = FirebaseFirestore.getInstance();

        // The post is nested twice under "post": the extras hold a Bundle under that key, and that
        // Bundle holds the Parcelable under the same key. The launches of CommentActivity and
        // SwapActivity below use the same layout.
        Bundle bundle = getIntent().getExtras().getBundle("post");
        assert bundle != null;
        post = bundle.getParcelable("post");

        // Without a post there is nothing to show, so the activity closes before any view is set
        // up.
        if (post == null) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Only the uploader gets the menu; the share item is removed from it, and everyone else
        // sees no menu at all.
        if (post.getUploaderId().equals(mCurrentUser.getId())) {
            toolbar.inflateMenu(R.menu.delete_menu);
            toolbar.getMenu().removeItem(R.id.share_post);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete_post:
                        AlertDialog.Builder builder = new AlertDialog.Builder(PostDetailActivity.this);
                        // Deletion runs only after "Yes"; "No" has no listener and just closes the
                        // dialog.
                        builder.setMessage("Are you sure you want to delete this Post?")
                                .setNegativeButton("No", null)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        db.collection("Feed").document(post.getId()).delete()
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        Utils.displayToast(PostDetailActivity.this, "Post deleted successfully");
                                                        // Leaves the screen once the document is gone,
                                                        // running the normal return transition.
                                                        onBackPressed();
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        Utils.displayToast(PostDetailActivity.this, "Failed to delete post.\nERROR: " + e.toString());
                                                    }
                                                });
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                        break;
                    default:
                        break;
                }
                // Every item, including delete after its dialog is shown, is also passed on to
                // onOptionsItemSelected, and that result is returned.
                return onOptionsItemSelected(item);
            }
        });

        hairModelImage = (ImageView) findViewById(R.id.image);
        uploaderLabel = (TextView) findViewById(R.id.sender_name);
        senderImage = (ImageView) findViewById(R.id.sender_image);
        timeLabel = (TextView) findViewById(R.id.post_time_label);
        swapButton = (ImageButton) findViewById(R.id.swap_button);
        swapCountLabel = (TextView) findViewById(R.id.swap_count);
        likeLabel = (TextView) findViewById(R.id.like_count);
        favouriteButton = (ImageButton) findViewById(R.id.favourite_button);

        hairModelImage.setOnClickListener(this);
        swapButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        findViewById(R.id.comment_button).setOnClickListener(this);

        // The avatar is cropped to a circle, shows a half-size thumbnail first, and caches the
        // source image on disk.
        Glide.with(this).load(post.getUploaderPhotoUrl())
                .crossFade()
                .thumbnail(0.5f)
                .bitmapTransform(new CircleTransform(this))
                .placeholder(R.color.dark_gray)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(senderImage);
        // Bound to the application context, so this load follows the app's lifecycle rather than
        // this activity's.
        Glide.with(getApplicationContext())
                .load(post.getImageUrl())
                .fitCenter()
                .placeholder(ContextCompat.getDrawable(this, R.drawable.placeholder_image))
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(hairModelImage);
        uploaderLabel.setText(post.getUploader());
        swapCountLabel.setText(String.valueOf(post.getSwapCount()));
        timeLabel.setText(Utils.getFormattedTime(post.getCreatedAt()));
        likeLabel.setText(String.valueOf(post.getLikers().size()));
        likers = post.getLikers();

        // Needs a signed-in Firebase user; the heart is filled when the current uid is already
        // among the likers.
        if (likers.contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
            favouriteButton.setImageResource(R.drawable.ic_favorite);
        } else {
            favouriteButton.setImageResource(R.drawable.ic_favorite_border);
        }

        final LinearLayout postDetailsContainer = (LinearLayout) findViewById(R.id.post_details_container);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // One custom transition is used for the shared image on enter, return and exit.
            getWindow().setSharedElementEnterTransition(new ImageTransformTransition());
            getWindow().setSharedElementReturnTransition(new ImageTransformTransition());
            getWindow().setSharedElementExitTransition(new ImageTransformTransition());

            getWindow().setExitTransition(new Explode());
            getWindow().setEnterTransition(new Fade());

            // Shared elements are paired by name, and the post id gives a name unique to this
            // post.
            hairModelImage.setTransitionName(post.getId());

            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionEnd(@NonNull Transition transition) {
                    // Runs only after the image has arrived: the panel goes from fully transparent
                    // to opaque over 500 ms with a decelerating curve. It is made visible just
                    // before the animation starts, so the fade is what the user sees.
                    Animator anim = ObjectAnimator.ofFloat(postDetailsContainer, "alpha", 0.0f, 1.0f);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.setDuration(500);
                    postDetailsContainer.setVisibility(View.VISIBLE);
                    anim.start();
                }

                @Override
                public void onTransitionCancel(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionPause(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionResume(@NonNull Transition transition) {

                }
            });

        } else {
            // Without window transitions on these versions, the details fade in right away with
            // the same animation.
            Animator anim = ObjectAnimator.ofFloat(postDetailsContainer, "alpha", 0.0f, 1.0f);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(500);
            postDetailsContainer.setVisibility(View.VISIBLE);
            anim.start();
        }

        supportStartPostponedEnterTransition();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The comment screen gets the post id as its own extra and also the full post in the
            // nested bundle.
            case R.id.comment_button:
                Bundle b = new Bundle();
                b.putParcelable("post", post);
                Intent i = new Intent(PostDetailActivity.this, CommentActivity.class);
                i.putExtra("postID", post.getId());
                i.putExtra("post", b);
                startActivity(i);
                break;
            case R.id.favourite_button:
                // The unlike branch: the current uid is in the list and is removed after the score
                // is adjusted.
                if (likers.contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                    favouriteButton.setImageResource(R.drawable.ic_favorite_border);
                    relevanceScore = post.getRelevanceScore();
                    // Lifetime is in seconds since the post was created. The size is read before
                    // the removal, so the unlike takes off what the like added. Example: score
                    // 0.502, post 2000 s old, four likers becoming three gives 0.502 − 4/2000 = 0.5.
                    double lifetime = (new Date().getTime() - post.getCreatedAt().getTime()) / 1000.0;
                    relevanceScore -= likers.size() / lifetime;
                    likers.remove(FirebaseAuth.getInstance().getCurrentUser().getUid());
                } else {
                    favouriteButton.setImageResource(R.drawable.ic_favorite);
                    // The uid is added before the size is read, so the new liker is counted in the
                    // term added below.
                    likers.add(FirebaseAuth.getInstance().getCurrentUser().getUid());
                    relevanceScore = post.getRelevanceScore();
                    // Seconds since creation as a double; a post created in the current
                    // millisecond gives 0 and makes the added term infinite.
                    double lifetime = (new Date().getTime() - post.getCreatedAt().getTime()) / 1000.0;
                    relevanceScore += likers.size() / lifetime;
                }

                // The count updates right away, without waiting for the Firestore write below.
                likeLabel.setText(String.valueOf(likers.size()));
                post.setRelevanceScore(relevanceScore);
                // Merge writes the post's fields into the existing document and keeps any fields
                // the post does not carry; nothing here waits on the write's result.
                db.collection("Feed").document(post.getId())
                        .set(post, SetOptions.merge());
                break;
            // Tapping the image opens SwapActivity in "swapRoom" mode; the swap button below uses
            // "swap" mode, and both pass the post in the same nested bundle.
            case R.id.image:
                Intent swapRoomIntent = new Intent(this, SwapActivity.class);
                swapRoomIntent.putExtra("swapAction", "swapRoom");
                Bundle swapRoomBundle = new Bundle();
                swapRoomBundle.putParcelable("post", post);
                swapRoomIntent.putExtra("post", swapRoomBundle);
                startActivity(swapRoomIntent);
                break;
            case R.id.swap_button:
                Intent swapIntent = new Intent(this, SwapActivity.class);
                swapIntent.putExtra("swapAction", "swap");
                Bundle swapBundle = new Bundle();
                swapBundle.putParcelable("post", post);
                swapIntent.putExtra("post", swapBundle);
                startActivity(swapIntent);
                break;

        }
    }
}
