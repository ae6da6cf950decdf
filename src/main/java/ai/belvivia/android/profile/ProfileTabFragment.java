package ai.belvivia.android.profile;

import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.model.User;
import ai.belvivia.android.utils.GridItemSpacingDecoration;
import ai.belvivia.android.utils.ImageTransformTransition;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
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
 * A profile tab: a grid of the current user's items of one collection, those whose "uploaderId"
 * is the user's id. Tapping one opens the detail activity with a shared-image transition.
 */
abstract class ProfileTabFragment<T extends Parcelable> extends Fragment {

    private final int mLayout;
    private final String mCollection;
    private final Class<T> mItemClass;
    private final Class<?> mDetailActivity;
    private final String mItemsName;

    private View view;
    private View mEmptyListView;
    private ProgressBar mProgressBar;
    private FirebaseFirestore db;
    private User mCurrentUser;

    /**
     * @param itemsName the plural used in the error toast, e.g. "posts"
     */
    ProfileTabFragment(int layout, String collection, Class<T> itemClass, Class<?> detailActivity, String itemsName) {
        mLayout = layout;
        mCollection = collection;
        mItemClass = itemClass;
        mDetailActivity = detailActivity;
        mItemsName = itemsName;
    }

    /**
     * Builds the grid's adapter, once, when the view is first created.
     */
    abstract RecyclerView.Adapter<?> createAdapter();

    /**
     * Hands the fetched items to the adapter, replacing what it showed.
     */
    abstract void showItems(List<T> items);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = FirebaseFirestore.getInstance();
        mCurrentUser = BelviVia.fetchCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(mLayout, container, false);

            // Three columns, matching the column count given to the spacing decoration.
            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new GridItemSpacingDecoration(
                    getResources().getDimensionPixelSize(R.dimen.photo_grid_spacing), 3));
            recyclerView.setAdapter(createAdapter());
            mEmptyListView = view.findViewById(R.id.empty_feeds_view);
            mProgressBar = view.findViewById(R.id.progress_bar);
        }
        return view;
    }

    /**
     * Refetches on every resume, so an item added or deleted elsewhere shows up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        db.collection(mCollection)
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
                            Toast.makeText(getContext(), "Error getting " + mItemsName + ": " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        List<T> items = new ArrayList<>();
                        for (DocumentSnapshot document : task.getResult()) {
                            items.add(document.toObject(mItemClass));
                        }
                        showItems(items);
                        mEmptyListView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Opens the detail activity on the tapped item.
     */
    void openDetail(T item, ImageView imageView) {
        // The item goes in a nested Bundle under "post", the shape both detail activities read.
        Intent intent = new Intent(getActivity(), mDetailActivity);
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", item);
        intent.putExtra("post", bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setSharedElementExitTransition(new ImageTransformTransition());
            getActivity().getWindow().setExitTransition(new Fade());
        }
        // The shared element's name is the item id set in the adapter.
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(getActivity(), imageView, ViewCompat.getTransitionName(imageView));
        startActivity(intent, options.toBundle());
    }
}
