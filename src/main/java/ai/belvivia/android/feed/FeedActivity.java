/*
 * Hosts the feed screen: it shows FeedFragment in the container and receives its callbacks.
 * Depending on the callback, it puts PostFragment on the back stack or starts SwapActivity or
 * CommentActivity with the chosen post. When PostFragment reports a finished publish, that entry
 * is popped to show the feed again.
 */
package ai.belvivia.android.feed;

import ai.belvivia.android.R;
import ai.belvivia.android.comment.CommentActivity;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.swap.SwapActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FeedActivity extends AppCompatActivity implements FeedFragment.Interface, PostFragment.Interface {

    private static final String FEED_FRAGMENT_TAG = "feed_fragment";
    private static final String POST_FRAGMENT_TAG = "post_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feed);

        // Only on the first creation: after a configuration change the fragment manager restores
        // the container's fragment and its back stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FeedFragment(), FEED_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onRetrieveSelfie(String filePath) {
        // Added to the back stack, so Back or onHairModelPublished returns to the feed fragment
        // underneath.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, PostFragment.newInstance(filePath), POST_FRAGMENT_TAG)
                .addToBackStack(POST_FRAGMENT_TAG).commit();
    }

    @Override
    public void onSwap(Post post) {
        // The post travels inside a nested Bundle under the "post" extra, so the receiver must
        // read that bundle before unparcelling. "swapAction" tells SwapActivity which mode to
        // open, here "swap".
        Intent swapIntent = new Intent(this, SwapActivity.class);
        swapIntent.putExtra("swapAction", "swap");
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", post);
        swapIntent.putExtra("post", bundle);
        startActivity(swapIntent);
    }

    @Override
    public void onViewSwapRoom(final Post post) {
        Intent swapRoomIntent = new Intent(this, SwapActivity.class);
        // Same extras as onSwap; only the mode differs, here "swapRoom".
        swapRoomIntent.putExtra("swapAction", "swapRoom");
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", post);
        swapRoomIntent.putExtra("post", bundle);
        startActivity(swapRoomIntent);
    }

    @Override
    public void onViewComments(Post post, String postID) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", post);

        Intent commentActivity = new Intent(this, CommentActivity.class);
        // The ID goes as its own string extra, alongside the bundled post.
        commentActivity.putExtra("postID", postID);
        commentActivity.putExtra("post", bundle);
        startActivity(commentActivity);
    }

    @Override
    public void onHairModelPublished() {
        // Removes the PostFragment entry pushed by onRetrieveSelfie; with an empty back stack
        // nothing is popped.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
