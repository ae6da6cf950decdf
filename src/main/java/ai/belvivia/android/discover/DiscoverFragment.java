/*
 * Shows a three-column grid of Feed posts: all of them by descending relevanceScore, or, while
 * text is typed, those whose style sorts at or after that text. Every text change and every
 * onResume start a new Firestore query through fetchDiscovery, which records the task in
 * mSearchTask. The shared completion listener ignores any task that is no longer that one, so a
 * slow answer for old text cannot overwrite a newer result. Results replace the adapter's list and
 * toggle the empty view, and tapping a post opens PostDetailActivity with the tapped image as the
 * shared element.
 */
package ai.belvivia.android.discover;

import ai.belvivia.android.R;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.post.PostDetailActivity;
import ai.belvivia.android.utils.GridItemSpacingDecoration;
import ai.belvivia.android.utils.ImageTransformTransition;

import android.content.Context;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends Fragment implements DiscoverAdapter.Interface {

    /**
     * Cached so the layout, listeners and adapter are created once per fragment instance.
     * searchQuery and the grid contents survive while the view is away.
     */
    private View view;
    private RecyclerView mRecyclerView;
    private DiscoverAdapter mAdapter;
    private View mEmptyListView;
    private FirebaseFirestore db;
    private ProgressBar mProgressBar;
    private EditText mSearchField;

    /**
     * The query fetchDiscovery ran last. Only its result is shown.
     */
    private Task<QuerySnapshot> mSearchTask;

    /**
     * Shared by both queries in fetchDiscovery. The result of the latest query replaces the whole
     * grid; those of older search texts are dropped.
     */
    private OnCompleteListener<QuerySnapshot> searchCompleteListener = new OnCompleteListener<QuerySnapshot>() {
        @Override
        public void onComplete(@NonNull Task<QuerySnapshot> task) {
            // For example, typing "b" then "bo" starts two queries. If the "b" result arrives
            // last, mSearchTask already points to the "bo" task, so that result is dropped here.
            if (task != mSearchTask) {
                return;
            }
            if (task.isSuccessful()) {
                mProgressBar.setVisibility(View.GONE);
                List<Post> posts = new ArrayList<>();
                // Each document becomes a Post in the query's order. An empty result gives an
                // empty list, which clears the grid.
                for (DocumentSnapshot document : task.getResult()) {
                    Post post = document.toObject(Post.class);
                    posts.add(post);
                }
                // With no adapter attached, mAdapter is filled and then attached; otherwise the
                // attached adapter, set in onCreateView, is refilled.
                if (mRecyclerView.getAdapter() == null) {
                    mAdapter.refill(posts);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    ((DiscoverAdapter) mRecyclerView.getAdapter()).refill(posts);
                }
                if (mRecyclerView.getAdapter().getItemCount() > 0) {
                    mEmptyListView.setVisibility(View.GONE);
                } else {
                    mEmptyListView.setVisibility(View.VISIBLE);
                }
            } else {
                // The error is logged and shown as a long toast, and the grid keeps its previous
                // results.
                Log.e("DISCOVER", task.getException().getMessage());
                Toast.makeText(getContext(), "Error getting documents: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    public DiscoverFragment() {
        // Required empty public constructor
    }

    /**
     * The last lowercased text that onTextChanged searched for. onResume repeats that search, and
     * the initial "" lists all posts.
     */
    private String searchQuery = "";
    private TextWatcher mSearchFieldListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Runs on every keystroke. The text is lowercased before the query, so "Bob" is sent
            // as "bob".
            fetchDiscovery(charSequence.toString().toLowerCase());
            searchQuery = charSequence.toString().toLowerCase();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Change search drawable
            if (editable.toString().trim().length() > 0) {
                // Any non-blank text removes the left search icon; blank or spaces-only text puts
                // it back.
                mSearchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                mSearchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = FirebaseFirestore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_discover, container, false);

            mSearchField = view.findViewById(R.id.search_field);

            mSearchField.addTextChangedListener(mSearchFieldListener);
            mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is handled. It hides the keyboard and
                    // returns true to consume the action, because the query already ran as the
                    // text changed; other actions return false for default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        //hide virtual keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // When no view has focus, a null token is passed.
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus() == null ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    }
                    return false;
                }
            });

            // Set up RecyclerView
            mRecyclerView = view.findViewById(R.id.recycler_view);
            // The spacing decoration gets the same column count, 3, so its gaps line up with the
            // layout's columns.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.addItemDecoration(new GridItemSpacingDecoration(
                    getResources().getDimensionPixelSize(R.dimen.photo_grid_spacing), 3));
            mAdapter = new DiscoverAdapter(this);
            mRecyclerView.setAdapter(mAdapter);
            mEmptyListView = view.findViewById(R.id.empty_feeds_view);
            mProgressBar = view.findViewById(R.id.progress_bar);
        }
        return view;
    }

    public void onResume() {
        super.onResume();
        // Re-running the saved search on each resume refreshes the grid, for example after
        // returning from the detail screen.
        fetchDiscovery(searchQuery);
    }

    private void fetchDiscovery(String searchQuery) {
        switch (searchQuery) {
            case "":
                // Empty text lists the whole Feed, highest relevanceScore first.
                mSearchTask = db.collection("Feed")
                        .orderBy("relevanceScore", Query.Direction.DESCENDING)
                        .get();
                mSearchTask.addOnCompleteListener(searchCompleteListener);
                break;
            default:
                // Firestore requires the field with the range filter to come first in orderBy, so
                // relevanceScore only orders posts that share a style. For "bo", both "bob" and
                // "pixie" match because both sort at or after "bo", and "pixie" comes first in
                // descending order.
                mSearchTask = db.collection("Feed")
                        .whereGreaterThanOrEqualTo("style", searchQuery)
                        .orderBy("style", Query.Direction.DESCENDING)
                        .orderBy("relevanceScore", Query.Direction.DESCENDING)
                        .get();
                mSearchTask.addOnCompleteListener(searchCompleteListener);
                break;
        }
    }

    @Override
    public void onPostClicked(Post post, ImageView image) {
        displayPostDetails(post, image);
    }

    private void displayPostDetails(Post post, ImageView image) {

        // The post goes inside a Bundle stored under the extra "post", so the receiver must read
        // that Bundle first and then the Parcelable "post" inside it.
        Intent intent = new Intent(getActivity(), PostDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", post);
        intent.putExtra("post", bundle);
        // These window transitions exist only from Lollipop on. On older versions the options are
        // still built and passed to startActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ImageTransformTransition imageTransformTransition =
                    new ImageTransformTransition();
            getActivity().getWindow().setSharedElementExitTransition(imageTransformTransition);
            getActivity().getWindow().setExitTransition(new Fade());
        }

        // The image's transition name is the post id set in bindView, and it names the shared
        // element for the new activity to match.
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(getActivity(), image, ViewCompat.getTransitionName(image));
        startActivity(intent, options.toBundle());

    }
}
