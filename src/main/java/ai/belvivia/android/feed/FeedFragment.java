/*
 * Shows a feed of posts matching the current user's face shape, gender and skin complexion, ranked
 * by relevance score. It covers two categories, "hair" or "gele". Each resume reloads the user's
 * photo and queries Firestore for the selected category. The toggle buttons switch category, empty
 * the list and fetch again, and results for a category left in the meantime are dropped. Row
 * actions from FeedAdapter go unchanged to the hosting activity through Interface, which also gets
 * the selfie path from a photo result; other buttons open the Drea, Discover and Profile screens.
 */
package ai.belvivia.android.feed;

import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.discover.DiscoverActivity;
import ai.belvivia.android.drea.DreaActivity;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.User;
import ai.belvivia.android.profile.ProfileActivity;
import ai.belvivia.android.utils.CircleTransform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends Fragment implements FeedAdapter.Interface, View.OnClickListener {

    private static final int REQUEST_GET_PHOTO = 4001;
    private static final String TAG = "FEED";

    private RecyclerView mRecyclerView;
    private FeedAdapter mAdapter;
    private View mEmptyListView;
    private ImageView mHairModelFeedButton;
    private ImageView mGeleFeedButton;
    /**
     * The category shown now. It is also the value the fetch callback compares against, so it has
     * to change before a new fetch starts.
     */
    private String mFeedCategory = "hair";

    private Interface mListener;
    private ProgressBar mProgressBar;

    private View view;
    private ImageView userImage;

    private FirebaseFirestore db;
    /**
     * Set here when the fragment object is built, then replaced in onCreate and again on each
     * onResume; the feed query reads its fields.
     */
    private User mCurrentUser = BelviVia.getCurrentUser();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = FirebaseFirestore.getInstance();
        mCurrentUser = BelviVia.fetchCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in a field and returned as is when the view is created again,
        // for example after PostFragment is popped. That way listeners, list and adapter are set
        // up only once.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_feed, container, false);

            view.findViewById(R.id.drea).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent dreaIntent = new Intent(getContext(), DreaActivity.class);
                    // The "dreaAction" extra picks what DreaActivity does: "conversation" here,
                    // "upload" from the camera button.
                    dreaIntent.putExtra("dreaAction", "conversation");
                    startActivity(dreaIntent);
                }
            });

            mHairModelFeedButton = view.findViewById(R.id.hair_model_feed_button);
            mGeleFeedButton = view.findViewById(R.id.gele_feed_button);
            mHairModelFeedButton.setOnClickListener(this);
            mGeleFeedButton.setOnClickListener(this);

            ImageButton cameraButton = view.findViewById(R.id.camera_button);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent dreaIntent = new Intent(getContext(), DreaActivity.class);
                    dreaIntent.putExtra("dreaAction", "upload");
                    startActivity(dreaIntent);
                }
            });

            TextView searchButton = view.findViewById(R.id.discover_button);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent searchIntent = new Intent(getContext(), DiscoverActivity.class);
                    startActivity(searchIntent);
                }
            });

            mRecyclerView = view.findViewById(R.id.recycler_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
            // Fixed size tells the RecyclerView that changes to its items do not change its own
            // size.
            mRecyclerView.setHasFixedSize(true);
            // This adapter is not set on the list. The first successful fetch finds no adapter on
            // the RecyclerView, attaches a new one and stores it here, and later fetches refill
            // that one.
            mAdapter = new FeedAdapter(new ArrayList<Post>(), this);

            mEmptyListView = view.findViewById(R.id.empty_feeds_view);

            userImage = view.findViewById(R.id.user_image);
            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getContext(), ProfileActivity.class));
                }
            });

            mProgressBar = view.findViewById(R.id.progress_bar);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mCurrentUser = BelviVia.getCurrentUser();
        // Cancels any earlier load into the avatar before loading the current user's photo.
        Glide.clear(userImage);
        Glide.with(getContext().getApplicationContext()).load(mCurrentUser.getPhotoUrl()).crossFade().thumbnail(1f).fitCenter()
                .bitmapTransform(new CircleTransform(getContext())).diskCacheStrategy(DiskCacheStrategy.ALL).into(userImage);

        // Runs on every resume, so coming back from the swap, comment, Drea, Discover or profile
        // screens reloads the feed from Firestore.
        fetchFirebaseFeed(mFeedCategory);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement Interface, otherwise this cast throws
        // ClassCastException; onDetach clears the listener again.
        mListener = (Interface) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void fetchFirebaseFeed(final String category) {
        // A post is listed only when all four fields equal the user's values and the category
        // exactly. Firestore needs a composite index matching these equality filters plus the
        // descending order on relevanceScore for the query to run.
        db.collection("Feed")
                .whereEqualTo("faceShape", mCurrentUser.getFaceShape())
                .whereEqualTo("gender", mCurrentUser.getGender())
                .whereEqualTo("skinComplexion", mCurrentUser.getComplexion())
                .whereEqualTo("category", category)
                .orderBy("relevanceScore", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // A fetch for the category the user has since left is dropped.
                        if (!category.equals(mFeedCategory)) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            // The progress bar is hidden only on success; after a failure it stays
                            // as it was.
                            mProgressBar.setVisibility(View.GONE);
                            List<Post> posts = new ArrayList<>();
                            for (DocumentSnapshot document : task.getResult()) {
                                // Each document becomes a Post through Firestore's
                                // field-to-property mapping.
                                Post post = document.toObject(Post.class);
                                posts.add(post);
                            }

                            // Checks the RecyclerView's own adapter, not mAdapter. For example,
                            // the first fetch after launch attaches a new adapter, while a later
                            // category switch goes through refill and replaces every row.
                            if (mRecyclerView.getAdapter() == null) {
                                mAdapter = new FeedAdapter(posts, FeedFragment.this);
                                mRecyclerView.setAdapter(mAdapter);
                            } else
                                ((FeedAdapter) mRecyclerView.getAdapter()).refill(posts);

                            // An empty result shows the empty-feed view in place of the list.
                            if (mRecyclerView.getAdapter().getItemCount() > 0) {
                                mEmptyListView.setVisibility(View.GONE);
                            } else
                                mEmptyListView.setVisibility(View.VISIBLE);
                        } else {
                            // Expects a failed task to carry an exception. Its message is logged
                            // and a short toast shown, while the list is left unchanged.
                            Log.e(TAG, task.getException().getMessage());
                            Toast.makeText(getContext(), "Error getting documents", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored before the request code is checked.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_GET_PHOTO:
                // The path comes back in the "file_path_arg" extra and goes to the activity, which
                // opens PostFragment with it.
                mListener.onRetrieveSelfie(data.getStringExtra("file_path_arg"));
                break;
        }
    }

    /**
     * Adapter callbacks reach the activity only through these forwards, which need mListener; it
     * is null after onDetach.
     */
    @Override
    public void onSwap(Post post) {
        mListener.onSwap(post);
    }

    @Override
    public void onViewSwapRoom(Post post) {
        mListener.onViewSwapRoom(post);
    }

    @Override
    public void onViewComments(Post post, String postID){
        mListener.onViewComments(post, postID);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hair_model_feed_button:
                // Tapping the category already shown does nothing. Otherwise the chosen button
                // goes to full opacity and the other to half. The category is switched before
                // fetching so the callback accepts the new result, and the spinner shows while the
                // cleared list waits.
                if (!mFeedCategory.equals("hair")) {
                    mHairModelFeedButton.setAlpha(1f);
                    mGeleFeedButton.setAlpha(0.5f);
                    mFeedCategory = "hair";
                    mProgressBar.setVisibility(View.VISIBLE);
                    mAdapter.clearItems();
                    fetchFirebaseFeed(mFeedCategory);
                }
                break;

            case R.id.gele_feed_button:
                // Mirrors the hair case for the "gele" category.
                if (!mFeedCategory.equals("gele")) {
                    mGeleFeedButton.setAlpha(1f);
                    mHairModelFeedButton.setAlpha(0.5f);
                    mFeedCategory = "gele";
                    mProgressBar.setVisibility(View.VISIBLE);
                    mAdapter.clearItems();
                    fetchFirebaseFeed(mFeedCategory);
                }
                break;
        }
    }

    /**
     * Callbacks the hosting activity provides: the row actions forwarded from FeedAdapter plus the
     * selfie path from onActivityResult.
     */
    interface Interface {
        void onRetrieveSelfie(String filePath);

        void onSwap(Post post);

        void onViewSwapRoom(Post post);

        void onViewComments(Post post, String postID);
    }
}
