/*
 * Shows one Swap passed in through the intent and lets the signed-in user vote yes or no on it, or
 * delete or share it from the toolbar. onCreate unpacks the Swap, fills the views, colors the vote
 * buttons from the stored voter lists and runs the entry animations. onClick edits those voter
 * lists, puts them back on the Swap, recomputes the score from the list sizes and merges the whole
 * Swap into its document in the Firestore "SwapRoom" collection.
 */
package ai.belvivia.android.post;

import ai.belvivia.android.R;
import ai.belvivia.android.model.Swap;
import ai.belvivia.android.utils.CircleTransform;
import ai.belvivia.android.utils.FileShareTask;
import ai.belvivia.android.utils.ImageTransformTransition;
import ai.belvivia.android.utils.Utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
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
import java.util.Locale;

/**
 * Registered as the click listener of the main image and of both vote buttons, so onClick has to
 * tell them apart by view id.
 */
public class SwapDetailActivity extends AppCompatActivity
        implements View.OnClickListener {

    private ImageView hairModelImage;
    private TextView uploaderLabel;
    private ImageView senderImage;
    private TextView timeLabel;
    private TextView swapScoreLabel;
    private double swapScore;
    private FirebaseFirestore db;
    private Swap swap;
    private FloatingActionButton noButton;
    private FloatingActionButton yesButton;
    /**
     * Taken from the Swap in onCreate. onClick reads and changes them, so it depends on onCreate
     * having got past the null-Swap check.
     */
    private ArrayList<String> yesVoters;
    private ArrayList<String> noVoters;
    /**
     * Resolved once in onCreate. Blue marks a yes vote and red a no vote, used as the filled
     * background of the chosen button and as the icon tint of the other one.
     */
    int blueColor;
    int redColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_detail);

        // Holds back the window's enter transition until supportStartPostponedEnterTransition at
        // the end of onCreate, so the image has its transition name first. The start does not wait
        // for Glide to finish loading.
        supportPostponeEnterTransition();
        db = FirebaseFirestore.getInstance();
        // The Swap arrives wrapped twice: a Bundle under the extra "post" holds the parcelable,
        // also keyed "post". Java assertions are off unless enabled, so the assert only documents
        // the expectation.
        Bundle args = getIntent().getExtras().getBundle("post");
        assert args != null;
        swap = args.getParcelable("post");
        // Without a Swap there is nothing to show, so the activity closes before any view is
        // touched.
        if (swap == null) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        toolbar.inflateMenu(R.menu.delete_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete_post:
                        // Deletion needs a confirm. "No" has a null listener, so it only closes
                        // the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SwapDetailActivity.this);
                        builder.setMessage("Are you sure you want to delete this Swap?")
                                .setNegativeButton("No", null)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Deletes the document whose id is the Swap's id. The
                                        // activity finishes only on success; after a failure the
                                        // user stays here and sees the error text in a toast.
                                        db.collection("SwapRoom")
                                                .document(swap.getId())
                                                .delete()
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        Utils.displayToast(SwapDetailActivity.this, "Swap deleted successfully");
                                                        finish();
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Utils.displayToast(SwapDetailActivity.this, "Failed to delete swap.\nERROR: " + e.toString());
                                            }
                                        });

                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        break;
                    case R.id.share_post:
                        // Shares the Swap's image by its URL rather than by the bitmap already on
                        // screen.
                        FileShareTask shareTask = new FileShareTask(SwapDetailActivity.this);
                        shareTask.execute(swap.getImageUrl());
                        break;
                }
                // Every item, handled or not, also goes to onOptionsItemSelected, and its return
                // value tells the toolbar whether the click was consumed.
                return SwapDetailActivity.this.onOptionsItemSelected(item);
            }
        });

        // Reference views
        hairModelImage = (ImageView) findViewById(R.id.image);
        uploaderLabel = findViewById(R.id.sender_name);
        senderImage = findViewById(R.id.sender_image);
        timeLabel = findViewById(R.id.post_time_label);
        swapScoreLabel = findViewById(R.id.swap_score);
        yesButton = findViewById(R.id.yes_button);
        noButton = findViewById(R.id.no_button);


        hairModelImage.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);

        // Display the swap
        Glide.with(this)
                .load(swap.getUploaderPhotoUrl())
                .crossFade()
                .thumbnail(0.5f)
                .bitmapTransform(new CircleTransform(this))
                .placeholder(R.color.dark_gray)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(senderImage);
        // The main image is loaded with the application context, so this request is not tied to
        // the activity's lifecycle, unlike the avatar request above. Both cache the source image
        // on disk.
        Glide.with(getApplicationContext())
                .load(swap.getImageUrl())
                .fitCenter()
                .placeholder(ContextCompat.getDrawable(this, R.drawable.placeholder_image))
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(hairModelImage);
        uploaderLabel.setText(swap.getUploader());
        timeLabel.setText(Utils.getFormattedTime(swap.getCreatedAt()));
        // A null score means no one has voted yet, and the label then drops its background.
        // Otherwise a score such as 7.5 shows as "7.5/10".
        if (swap.getSwapScore() == null) {
            swapScoreLabel.setText("No ratings yet");
            swapScoreLabel.setBackground(null);
        } else {
            swapScoreLabel.setText(String.format(Locale.getDefault(), "%s/10", swap.getSwapScore()));
        }

        blueColor = ContextCompat.getColor(this, R.color.blue);
        redColor = ContextCompat.getColor(this, R.color.red);

        yesVoters = swap.getYesVoters();
        noVoters = swap.getNoVoters();
        // Restores the user's earlier vote, and yes wins if the id is in both lists. The uid is
        // read without a check, so a signed-in user is required here.
        if (yesVoters.contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
            yesButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            yesButton.setBackgroundTintList(ColorStateList.valueOf(blueColor));
        } else if (noVoters.contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
            noButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            noButton.setBackgroundTintList(ColorStateList.valueOf(redColor));
        }

        final LinearLayout postDetailsContainer = (LinearLayout) findViewById(R.id.post_details_container);

        // Shared-element and window transitions exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setSharedElementEnterTransition(new ImageTransformTransition());
            getWindow().setSharedElementReturnTransition(new ImageTransformTransition());
            getWindow().setSharedElementExitTransition(new ImageTransformTransition());
            getWindow().setExitTransition(new Explode());
            getWindow().setEnterTransition(new Fade());
            // The name is the Swap id, the same name ProfileFeedAdapter gives the feed image of
            // that post, and that is how the framework pairs the two images.
            hairModelImage.setTransitionName(swap.getId());
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(@NonNull Transition transition) {

                }

                @Override
                public void onTransitionEnd(@NonNull Transition transition) {
                    // The details fade in only once the image has finished moving, going from
                    // alpha 0 to 1 over 500 ms. The container is made visible just before the
                    // animator starts.
                    Animator anim = ObjectAnimator.ofFloat(postDetailsContainer, "alpha", 0, 1);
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
            // Without a shared element there is nothing to wait for, so the same 500 ms fade runs
            // at once.
            Animator anim = ObjectAnimator.ofFloat(postDetailsContainer, "alpha", 0, 1);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(500);
            postDetailsContainer.setVisibility(View.VISIBLE);
            anim.start();
        }


        supportStartPostponedEnterTransition();

    }

    /**
     * A vote acts only when it changes the user's choice. The id moves out of the opposite list
     * into the chosen one, the two buttons swap colors, and the Swap is merged into its document.
     * Repeating a vote changes nothing, but the score step after the switch still runs for every
     * tap, the image tap included.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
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
                    // Merge-writes every field of the Swap, voter lists included. No listener is
                    // attached, so the screen does not wait for the write.
                    db.collection("SwapRoom").document(swap.getId()).set(swap, SetOptions.merge());
                }
                break;
            case R.id.no_button:
                if (!noVoters.contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                    noButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    noButton.setBackgroundTintList(ColorStateList.valueOf(redColor));
                    yesButton.getDrawable().setColorFilter(blueColor, PorterDuff.Mode.SRC_IN);
                    yesButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                    // Mirror of the yes case. remove does nothing if the id was not in the list.
                    noVoters.add(FirebaseAuth.getInstance().getCurrentUser().getUid());
                    yesVoters.remove(FirebaseAuth.getInstance().getCurrentUser().getUid());
                    swap.setNoVoters(noVoters);
                    swap.setYesVoters(yesVoters);
                    db.collection("SwapRoom").document(swap.getId()).set(swap, SetOptions.merge());
                }

                break;
        }
        // A tap on the image of a swap without votes has no score to work out.
        if (swap.getYesVoters().size() + swap.getNoVoters().size() == 0) {
            return;
        }
        // The score is the yes share scaled to ten. With 3 yes and 1 no it is 10 × 3 / 4 = 7.5,
        // shown as "7.5/10". %s prints the Double with all its digits, so a share such as one
        // third shows a long decimal.
        swap.setSwapScore(10.0 * ((double) swap.getYesVoters().size() / (double) (swap.getYesVoters().size() + swap.getNoVoters().size())));
        // After a changed vote this is the second write, sending the new score, because the first
        // write carried the old one.
        db.collection("SwapRoom").document(swap.getId()).set(swap, SetOptions.merge());
        swapScoreLabel.setText(String.format(Locale.getDefault(), "%s/10", swap.getSwapScore()));

    }
}
