package ai.belvivia.android.profile;

import ai.belvivia.android.R;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.post.PostDetailActivity;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import java.util.List;

/**
 * The profile's Uploads tab: a grid of the current user's posts. Tapping one opens
 * PostDetailActivity with a shared-image transition.
 */
public class UploadsFragment extends ProfileTabFragment<Post> implements ProfileFeedAdapter.Interface {

    private ProfileFeedAdapter mAdapter;

    public UploadsFragment() {
        super(R.layout.fragment_uploads, "Feed", Post.class, PostDetailActivity.class, "posts");
    }

    @Override
    RecyclerView.Adapter<?> createAdapter() {
        mAdapter = new ProfileFeedAdapter(this);
        return mAdapter;
    }

    @Override
    void showItems(List<Post> posts) {
        mAdapter.refill(posts);
    }

    @Override
    public void onPostClicked(Post post, ImageView imageView) {
        openDetail(post, imageView);
    }
}
