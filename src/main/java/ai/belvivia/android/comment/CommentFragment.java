/*
 * Builds the comment screen for one post. newInstance packs the post and its id into the
 * arguments, and onCreate reads them back. onCreateView builds the view once, loads the post image
 * and caption, and wires a Firestore adapter over the post's Comments subcollection; that adapter
 * pushes live changes only between onStart and onStop. Sending writes a new document to the same
 * subcollection and, on success, raises the post's comment count both in the local Post and in the
 * Feed document. The input's text watcher alone drives the send button, so clearing or restoring
 * the input also toggles the button.
 */
package ai.belvivia.android.comment;

import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.model.Comment;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.User;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

/**
 * Shows one post's image and caption above its live comment list, and lets the current user add a
 * comment. Create it through newInstance, which keeps the post and its id in the arguments so a
 * recreated fragment gets them back.
 */
public class CommentFragment extends Fragment implements View.OnClickListener{
    /**
     * Root view kept across onCreateView calls, so the layout, listeners and adapter are built
     * only once per fragment instance.
     */
    private View view;
    private FirebaseFirestore db;
    private User mCurrentUser;
    private ImageView hairModelImage;
    private TextView captionLabel;
    private Post mPost;
    private String mPostId;
    private RecyclerView mRecyclerView;
    private FirestoreRecyclerAdapter mFirestoreAdapter;
    private View mEmptyListView;
    private EditText mCommentInput;
    private Button mSendCommentButton;
    private ProgressBar mProgressBar;

    public CommentFragment() {

    }

    /**
     * The keys "post" and "postID" must match the ones onCreate reads back. postId is stored on
     * its own because it names the Feed document whose Comments subcollection is both queried and
     * written.
     */
    public static CommentFragment newInstance(Post post, String postId) {
        CommentFragment commentFragment = new CommentFragment();
        Bundle args = new Bundle();
        args.putParcelable("post", post);
        args.putString("postID", postId);
        commentFragment.setArguments(args);
        return commentFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = FirebaseFirestore.getInstance();
        // getArguments() is non-null only when the fragment was made through newInstance, so a
        // fragment built with the bare constructor fails here.
        mPost = getArguments().getParcelable("post");
        mPostId = getArguments().getString("postID");
        mCurrentUser = BelviVia.getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a repeat call, for example when the fragment comes back from the back stack, the
        // cached view is returned as is, keeping its listeners, adapter and typed text.
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_comment, container, false);
            mRecyclerView = view.findViewById(R.id.recycler_view);
            mEmptyListView = view.findViewById(R.id.empty_feed_view);
            mProgressBar = view.findViewById(R.id.loading_indicator);
            mCommentInput = view.findViewById(R.id.comment_input);
            mCommentInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Any character, a space included, enables sending. An empty field disables
                    // it, as happens when onClick clears the input.
                    if(charSequence.length() > 0) {
                        mSendCommentButton.setEnabled(true);
                    }else {
                        mSendCommentButton.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            captionLabel = view.findViewById(R.id.post_caption);
            hairModelImage = view.findViewById(R.id.image);
            // Loads through the application context, so the request is not tied to this fragment's
            // lifecycle. A grey placeholder shows until the image arrives.
            Glide.with(getContext().getApplicationContext())
                    .load(mPost.getImageUrl())
                    .fitCenter()
                    .placeholder(android.R.color.darker_gray)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(hairModelImage);
            captionLabel.setText(mPost.getCaption());
            mSendCommentButton = view.findViewById(R.id.send_comment_button);
            // Starts disabled because the input is empty; from here on the text watcher decides.
            mSendCommentButton.setEnabled(false);
            mSendCommentButton.setOnClickListener(this);
            // Must run after mRecyclerView, mProgressBar and mEmptyListView are found, since the
            // adapter's onDataChanged uses all three.
            setUpFirestoreAdapter();
        }
        return view;
    }

    private void setUpFirestoreAdapter() {
        // This is the same Feed/{postId}/Comments path that onClick writes to, so each sent
        // comment reaches this list through the live query. No ordering is applied.
        Query query = db.collection("Feed")
                .document(mPostId)
                .collection("Comments");

        // RecyclerOptions
        FirestoreRecyclerOptions<Comment> options = new FirestoreRecyclerOptions.Builder<Comment>()
                .setQuery(query, Comment.class)
                .build();
        // Firestore Adapter
        mFirestoreAdapter = new FirestoreRecyclerAdapter<Comment, CommentViewHolder>(options) {
            @Override
            protected void onBindViewHolder(CommentViewHolder holder, int position, Comment comment) {
                holder.bindComment(comment);
            }

            @Override
            public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_layout, parent, false);
                return new CommentViewHolder(view);
            }

            @Override
            public void onDataChanged() {
                // Each query result, an empty one too, hides the spinner and sets the empty view
                // from the current count.
                mProgressBar.setVisibility(View.GONE);
                // The count comes from the adapter, so it reflects the latest snapshot: 0 comments
                // shows the empty view, and 3 comments hide it.
                if(mRecyclerView.getAdapter().getItemCount() > 0) {
                    mEmptyListView.setVisibility(View.GONE);
                }else {
                    mEmptyListView.setVisibility(View.VISIBLE);
                }
            }
        };
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mFirestoreAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter created in onCreateView attaches its snapshot listener here, and
        // stopListening in onStop detaches it, so no updates arrive while the fragment is stopped.
        mFirestoreAdapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        mFirestoreAdapter.stopListening();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_comment_button:
                // The comment is built from the text before the input is cleared. It is final so
                // that the failure listener can put the same text back.
                final Comment comment = new Comment(
                        mCommentInput.getText().toString(),
                        mCurrentUser.getUsername(),
                        mCurrentUser.getId(),
                        mCurrentUser.getPhotoUrl());
                // Clearing fires the text watcher, which disables the send button until the user
                // types again, so one comment cannot be sent twice by repeated taps.
                mCommentInput.getText().clear();
                db.collection("Feed")
                        .document(mPostId)
                        .collection("Comments")
                        .add(comment)
                        .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                            @Override
                            public void onComplete(@NonNull Task<DocumentReference> task) {
                                // Failures are reported by the failure listener
                                if (!task.isSuccessful()) {
                                    return;
                                }
                                displayToast("Comment added.");
                                // The stored count is raised by one from its current value,
                                // which other users' comments may have raised meanwhile.
                                mPost.setCommentCount(mPost.getCommentCount() + 1);
                                db.collection("Feed")
                                        .document(mPostId)
                                        .update("commentCount", FieldValue.increment(1));
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                displayToast("Failed to add comment, try again.");
                                // Restoring the text gives the user the failed comment to retry
                                // and, through the text watcher, turns the send button back on.
                                mCommentInput.setText(comment.getComment());
                            }
                        });
                break;
        }
    }

    /**
     * Any exception from making or showing the toast is printed instead of being thrown out of the
     * Firestore callbacks that call this method.
     */
    void displayToast(String message){
        try{
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
