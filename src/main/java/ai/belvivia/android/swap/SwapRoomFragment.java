/*
 * Lists the swaps made from one post, ranked by score. The post arrives through the arguments
 * bundle and is read in onCreate. onCreateView builds the layout once and keeps it. Every onResume
 * queries the Firestore "SwapRoom" collection for documents whose modelId equals the post's id,
 * sorted by swapScore from high to low. The completion callback turns the results into Swap
 * objects, loads them into the RecyclerView, and switches the empty-list view on or off.
 */
package ai.belvivia.android.swap;

import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.Swap;
import ai.belvivia.android.model.User;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class SwapRoomFragment extends Fragment {
    /**
     * The host activity must implement this interface, because onAttach casts its context to it.
     */
    interface Interface {
    }

    private User mCurrentUser;
    private SwapRoomAdapter mAdapter;

    /**
     * Keeps the inflated layout so that a later onCreateView call returns the same view tree and
     * skips inflating and setup.
     */
    private View view;

    /**
     * Set in onCreate from the "post" argument; fetchSwapRoomFeed needs it to be non-null.
     */
    private Post mRefPost;

    private RecyclerView mRecyclerView;
    private View mEmptyListView;
    private ProgressBar mProgressBar;

    private FirebaseFirestore db;

    private Interface mListener;

    /**
     * onCreate replaces this value with BelviVia.fetchCurrentUser().
     */
    public SwapRoomFragment() {
        super();
        mCurrentUser = BelviVia.getCurrentUser();
    }

    /**
     * The post goes in the arguments bundle, so a fragment the system recreates still has it.
     * onCreate puts it in a field, whose id fetchSwapRoomFeed reads.
     */
    public static SwapRoomFragment newInstance(Post post) {
        SwapRoomFragment swapRoomFragment = new SwapRoomFragment();
        Bundle args = new Bundle();
        args.putParcelable("post", post);
        swapRoomFragment.setArguments(args);
        return swapRoomFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = FirebaseFirestore.getInstance();
        // getArguments() is null unless the fragment was built with newInstance, so creating it
        // any other way fails here.
        mRefPost = getArguments().getParcelable("post");
        mCurrentUser = BelviVia.fetchCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // On the first call the view is inflated and its widgets are wired; after that the cached
        // view and fields are reused.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_swap_room, container, false);

            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
            ViewCompat.setElevation(toolbar, getResources().getDimension(R
                    .dimen.toolbar_elevation));

            mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.addItemDecoration(
                    new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
            // The RecyclerView's own size does not change with its content, so a new list does not
            // trigger a full relayout.
            mRecyclerView.setHasFixedSize(true);

            mEmptyListView = view.findViewById(R.id.empty_feeds_view);

            mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again on every resume, so a user returning to the screen sees the current swaps.
        fetchSwapRoomFeed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement Interface.
        mListener = (Interface) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void fetchSwapRoomFeed() {
        // This query filters on modelId and orders on swapScore, so Firestore may need a composite
        // index for it to succeed.
        db.collection("SwapRoom")
                .whereEqualTo("modelId", mRefPost.getId())
                .orderBy("swapScore", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // The progress bar is hidden only on success; if the fetch fails it
                            // stays visible.
                            mProgressBar.setVisibility(View.GONE);
                            List<Swap> swaps = new ArrayList<>();
                            for (DocumentSnapshot document : task.getResult()) {
                                Swap swap = document.toObject(Swap.class);
                                swaps.add(swap);
                            }
                            // The first result creates the adapter; later resumes reuse it and
                            // replace its data through refill.
                            if (mRecyclerView.getAdapter() == null) {
                                mAdapter = new SwapRoomAdapter(swaps);
                                mRecyclerView.setAdapter(mAdapter);
                            } else {
                                SwapRoomAdapter swapRoomAdapter = (SwapRoomAdapter)
                                        mRecyclerView.getAdapter();
                                swapRoomAdapter.refill(swaps);
                            }
                            // The count is read from the adapter after it is set or refilled, so
                            // an empty result (0 items) shows the empty view.
                            if (mRecyclerView.getAdapter().getItemCount() > 0) {
                                mEmptyListView.setVisibility(View.GONE);
                            } else {
                                mEmptyListView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.e("SWAPROOM", task.getException().getMessage());
                            // A detached fragment has no context to show the message in.
                            if (getContext() == null) return;
                            Toast.makeText(getContext(), "Error getting documents",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
