package ai.belvivia.android.profile;

import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.User;
import ai.belvivia.android.post.PostDetailActivity;
import ai.belvivia.android.utils.GridItemSpacingDecoration;
import ai.belvivia.android.utils.ImageTransformTransition;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile's Uploads tab: a grid of the current user's posts. Tapping one opens
 * PostDetailActivity with a shared-image transition.
 */
public class UploadsFragment extends Fragment implements ProfileFeedAdapter.Interface {

    private View view;
    private ProfileFeedAdapter mAdapter;
    private View mEmptyListView;
    private ProgressBar mProgressBar;
    private FirebaseFirestore db;
    private User mCurrentUser;

    public UploadsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = FirebaseFirestore.getInstance();
        mCurrentUser = BelviVia.fetchCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_uploads, container, false);

            // Three columns, matching the column count given to the spacing decoration.
            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new GridItemSpacingDecoration(
                    getResources().getDimensionPixelSize(R.dimen.photo_grid_spacing), 3));
            mAdapter = new ProfileFeedAdapter(this);
            recyclerView.setAdapter(mAdapter);
            mEmptyListView = view.findViewById(R.id.empty_feeds_view);
            mProgressBar = view.findViewById(R.id.progress_bar);
        }
        return view;
    }

    /**
     * Refetches on every resume, so a post published or deleted elsewhere shows up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        db.collection("Feed")
                .whereEqualTo("uploaderId", mCurrentUser.getId())
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // The answer may come after the user has left the profile.
                        if (!isAdded()) {
                            return;
                        }
                        mProgressBar.setVisibility(View.GONE);
                        if (!task.isSuccessful()) {
                            Toast.makeText(getContext(), "Error getting posts: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        List<Post> posts = new ArrayList<>();
                        for (DocumentSnapshot document : task.getResult()) {
                            posts.add(document.toObject(Post.class));
                        }
                        mAdapter.refill(posts);
                        mEmptyListView.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    @Override
    public void onPostClicked(Post post, ImageView imageView) {
        // The post goes in a nested Bundle under "post", the shape PostDetailActivity reads.
        Intent intent = new Intent(getActivity(), PostDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", post);
        intent.putExtra("post", bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setSharedElementExitTransition(new ImageTransformTransition());
            getActivity().getWindow().setExitTransition(new Fade());
        }
        // The shared element's name is the post id set in ProfileFeedAdapter.
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(getActivity(), imageView, ViewCompat.getTransitionName(imageView));
        startActivity(intent, options.toBundle());
    }
}
