/*
 * Hosts one swap screen, chosen by the launching intent: action "swap" shows a result fragment and
 * "swapRoom" shows a room fragment. Both are built from the Post carried in the intent's "post"
 * bundle. The activity also serves as the listener for the fragments it hosts, and replaces the
 * result view with the room view when onFirstPushToSwapRoom is called.
 */
package ai.belvivia.android.swap;

import ai.belvivia.android.R;
import ai.belvivia.android.model.Post;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SwapActivity extends AppCompatActivity implements SwapFragment.Interface,
        SwapResultFragment.Interface, SwapRoomFragment.Interface {
    private static final String SWAP_FRAGMENT_TAG = "swap_fragment";
    private static final String SWAP_ROOM_FRAGMENT_TAG = "swap_room_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState != null) return;
        String action = getIntent().getStringExtra("swapAction");
        // The post travels as a Parcelable inside a nested Bundle that is itself stored under the
        // key "post".
        Bundle extras = getIntent().getExtras().getBundle("post");
        assert extras != null;
        Post post = extras.getParcelable("post");
        // finish() only schedules closing, so return before building a fragment without a post.
        if(post == null) {
            finish();
            return;
        }

        switch (action) {
            case "swap":
                getSupportFragmentManager().beginTransaction().replace(R.id.container,
                        SwapResultFragment.newInstance(post), SWAP_FRAGMENT_TAG).commit();
                break;

            case "swapRoom":
                getSupportFragmentManager().beginTransaction().replace(R.id.container,
                        SwapRoomFragment.newInstance(post), SWAP_ROOM_FRAGMENT_TAG).commit();
                break;

            // An unknown action leaves the container empty, so the activity closes.
            default:
                finish();
                break;
        }
    }

    /**
     * Wraps the base context so Calligraphy's font handling applies to the views this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onFirstPushToSwapRoom(Post post) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                SwapRoomFragment.newInstance(post), SWAP_ROOM_FRAGMENT_TAG).commit();
    }
}
