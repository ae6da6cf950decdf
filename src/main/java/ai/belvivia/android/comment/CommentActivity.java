package ai.belvivia.android.comment;

import ai.belvivia.android.R;
import ai.belvivia.android.model.Post;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts CommentFragment in R.id.container for the post passed in the intent.
 */
public class CommentActivity extends AppCompatActivity {

    private static final String COMMENT_FRAGMENT_TAG = "comment_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        // The id comes as its own "postID" extra and the post inside a nested Bundle under
        // "post", as FeedActivity and PostDetailActivity send them.
        String postId = getIntent().getStringExtra("postID");
        Bundle bundle = getIntent().getBundleExtra("post");
        Post post = bundle == null ? null : (Post) bundle.getParcelable("post");
        if (post == null || postId == null) {
            finish();
            return;
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.container, CommentFragment.newInstance(post, postId), COMMENT_FRAGMENT_TAG).commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
