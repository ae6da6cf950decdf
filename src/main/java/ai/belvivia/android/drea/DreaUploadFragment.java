/*
 * Runs a scripted chat that walks the user through uploading a model photo and describing it, then
 * publishes the result as a post. onCreateView builds the script and a Handler-driven Runnable
 * that shows one statement per run; statements 1 to 6 pause the chat and reveal an input. onClick
 * and onActivityResult resume the chat by posting the same Runnable again. Each answer is written
 * into the shared mPost, and the photo upload's success listener creates mNewPostRef and adds the
 * uploader and image fields. Once the script runs out, the Runnable calls pushPost, which writes
 * the post and then the user.
 */
package ai.belvivia.android.drea;

import ai.belvivia.android.R;
import ai.belvivia.android.camera.CameraActivity;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.User;
import ai.belvivia.android.utils.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for every answer widget, so onClick tells them apart by view id.
 */
public class DreaUploadFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for CameraActivity; onActivityResult acts on it only when the result is
     * RESULT_OK.
     */
    private static final int REQUEST_GET_SELFIE_PHOTO = 100;

    /**
     * Kept across onCreateView calls, so the layout, listeners and chat are built once per
     * fragment instance and later calls return the same view.
     */
    private View view;
    private FloatingActionButton cameraFab;
    private HorizontalScrollView faceShapeContainer, complexionContainer;
    private CardView styleContainer, categoryContainer, genderContainer;
    private EditText styleField;
    private RadioGroup categoryGroup, genderGroup;
    private NestedScrollView nestedScrollView;

    /**
     * New Feed document created only in the upload success listener; pushPost writes mPost into
     * it.
     */
    private DocumentReference mNewPostRef;
    private StorageReference mStorage;
    private User mCurrentUser;
    /**
     * Collects the answers (face shape, complexion, category, style, gender) plus the image and
     * uploader fields until pushPost writes it.
     */
    private Post mPost;

    private ConversationAdapter mAdapter;
    /**
     * Created in onCreateView with no Looper argument, so it runs posts on that thread, the main
     * thread, and the Runnable can touch views.
     */
    private Handler mConversationHandler;
    private Runnable mConversationRunnable;

    /**
     * Index of the next scripted statement the Runnable will show; once it reaches the script's
     * size, the Runnable calls pushPost instead. It is never reset in this class.
     */
    int currentStatement = 0;
    private int winkEmojiUnicode = 0x1F609;
    private int cryEmojiUnicode = 0x1F622;
    /**
     * The script, filled in onCreateView only when firstUse is true; its positions 1 to 6 match
     * the input steps in the Runnable.
     */
    private List<Conversation> conversation = new ArrayList<>();

    /**
     * The upload and pushPost both read the user, so the fragment has to be created through this
     * factory. The user is kept in the arguments, so a fragment the system recreates still has it.
     */
    public static DreaUploadFragment newInstance(User currentUser) {
        DreaUploadFragment fragment = new DreaUploadFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", currentUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentUser = getArguments().getParcelable("user");
        // One post per fragment; each answer handler sets one field on it.
        mPost = new Post();
        mStorage = FirebaseStorage.getInstance().getReference().child("photos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once; later calls skip this block, so the conversation,
        // listeners and Handler posts are not set up twice.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_drea_upload, container, false);

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });

            ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.toolbar_elevation));

            faceShapeContainer = view.findViewById(R.id.face_shape_container);
            complexionContainer = view.findViewById(R.id.complexion_container);
            cameraFab = view.findViewById(R.id.camera_button);
            styleContainer = view.findViewById(R.id.style_container);
            styleField = view.findViewById(R.id.style_field);
            ImageButton styleButton = view.findViewById(R.id.style_button);
            categoryContainer = view.findViewById(R.id.category_container);
            categoryGroup = view.findViewById(R.id.category);
            ImageButton categoryButton = view.findViewById(R.id.category_button);
            genderContainer = view.findViewById(R.id.gender_container);
            genderGroup = view.findViewById(R.id.gender);
            ImageButton genderButton = view.findViewById(R.id.gender_button);

            LinearLayout heartShape = view.findViewById(R.id.heart_shape);
            LinearLayout ovalShape = view.findViewById(R.id.oval_shape);
            LinearLayout roundShape = view.findViewById(R.id.round_shape);
            LinearLayout diamondShape = view.findViewById(R.id.diamond_shape);
            LinearLayout oblongShape = view.findViewById(R.id.oblong_shape);
            LinearLayout squareShape = view.findViewById(R.id.square_shape);

            LinearLayout lightComplexion = view.findViewById(R.id.light_complexion);
            LinearLayout chocolateComplexion = view.findViewById(R.id.chocolate_complexion);
            LinearLayout darkComplexion = view.findViewById(R.id.dark_complexion);

            // All answer widgets route to this fragment's onClick.
            styleButton.setOnClickListener(this);
            categoryButton.setOnClickListener(this);
            genderButton.setOnClickListener(this);
            cameraFab.setOnClickListener(this);

            heartShape.setOnClickListener(this);
            ovalShape.setOnClickListener(this);
            roundShape.setOnClickListener(this);
            oblongShape.setOnClickListener(this);
            squareShape.setOnClickListener(this);
            diamondShape.setOnClickListener(this);

            lightComplexion.setOnClickListener(this);
            chocolateComplexion.setOnClickListener(this);
            darkComplexion.setOnClickListener(this);

            nestedScrollView = view.findViewById(R.id.nested_scroll_view);

            RecyclerView mRecyclerView = view.findViewById(R.id.conversation_recycler_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // With nested scrolling off, the list moves with the surrounding NestedScrollView,
            // which the code scrolls to the bottom after each new message.
            mRecyclerView.setNestedScrollingEnabled(false);

            SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
            // firstUse is true when the key is absent, so the script is filled unless the
            // preference holds false.
            boolean firstUse = prefs.getBoolean("firstUse", true);
            if (firstUse) {
                // Order matters: index 1 is the photo step, 2 face shape, 3 complexion, 4
                // category, 5 style and 6 gender; indexes 0 and 7 advance on their own.
                conversation.add(new Conversation("Hello again", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("Upload an image for your model", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("What's the face shape of your model?", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("What's your complexion?", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("Please select a category for your upload", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("What's the style for your upload?", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("What's the gender of your model?", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("Hang on, while i post this.", Conversation.CONVERSATION_TYPE_DREA));
            }

            List<Conversation> conversationStatement = new ArrayList<>();
            // The adapter starts empty and grows through addItem as the Runnable and the answer
            // handlers add messages.
            mAdapter = new ConversationAdapter(conversationStatement);
            mRecyclerView.setAdapter(mAdapter);

            mConversationHandler = new Handler();
            mConversationRunnable = new Runnable() {
                @Override
                public void run() {
                    // Past the last statement the script is done, so the post is published. After
                    // a publish failure, the gender answer posts the Runnable again, and because
                    // the index is already at the end, it comes back here.
                    if (currentStatement >= conversation.size()) {
                        pushPost();
                    } else {
                        mAdapter.addItem(conversation.get(currentStatement));
                        // Scrolls to the bottom so the newest message is in view.
                        nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);

                        // Statements 1 to 6 wait for user input before the conversation continues
                        if (currentStatement == 1) {
                            // removeCallbacks drops any pending run of this Runnable, so nothing
                            // advances the chat until the input's handler posts it again.
                            mConversationHandler.removeCallbacks(this);
                            cameraFab.show();
                        } else if (currentStatement == 2) {
                            mConversationHandler.removeCallbacks(this);
                            faceShapeContainer.setVisibility(View.VISIBLE);
                        } else if (currentStatement == 3) {
                            mConversationHandler.removeCallbacks(this);
                            complexionContainer.setVisibility(View.VISIBLE);
                        } else if (currentStatement == 4) {
                            mConversationHandler.removeCallbacks(this);
                            categoryContainer.setVisibility(View.VISIBLE);
                        } else if (currentStatement == 5) {
                            mConversationHandler.removeCallbacks(this);
                            styleContainer.setVisibility(View.VISIBLE);
                        } else if (currentStatement == 6) {
                            mConversationHandler.removeCallbacks(this);
                            genderContainer.setVisibility(View.VISIBLE);
                        } else {
                            // Statements without input advance after 70 ms per character of
                            // trimmed text. Index 0, "Hello again", waits 11 × 70 = 770 ms, and
                            // index 7 waits 27 × 70 = 1890 ms before the run that calls pushPost.
                            mConversationHandler.postDelayed(this,
                                    (conversation.get(currentStatement).getConversationString()
                                            .trim().length() * 70));
                        }
                        // The increment comes after the checks, so the branches test the index of
                        // the statement just shown, and the next run shows the following one.
                        currentStatement++;

                        // After statement 0, a second run is queued at 2000 ms. The 770 ms run
                        // reaches statement 1 first, and its removeCallbacks cancels this one.
                        if (currentStatement == 1)
                            mConversationHandler.postDelayed(mConversationRunnable, 2000);
                    }
                }
            };
            // The first statement appears half a second after the view is built.
            mConversationHandler.postDelayed(mConversationRunnable, 500);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Each answer case stores its value in mPost, echoes it as a chat message, scrolls down,
        // hides its input and posts the Runnable after 1000 ms, so the next statement appears.
        switch (view.getId()) {
            case R.id.camera_button:
                // CameraActivity sends the photo path back through onActivityResult under
                // REQUEST_GET_SELFIE_PHOTO.
                Intent intent = new Intent(getContext(), CameraActivity.class);
                intent.putExtra("startedForResult", true);
                startActivityForResult(intent, REQUEST_GET_SELFIE_PHOTO);
                // Hidden while the capture is out; onActivityResult shows it again on a non-OK
                // result or a failed upload.
                cameraFab.hide();
                break;

            case R.id.heart_shape:
                // The stored value is lowercase, while the message shows the capitalized label.
                mPost.setFaceShape("heart");
                mAdapter.addItem(new Conversation("Heart", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                // Resumes the script at statement 3, the complexion question.
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                faceShapeContainer.setVisibility(View.GONE);
                break;

            case R.id.oval_shape:
                mPost.setFaceShape("oval");
                mAdapter.addItem(new Conversation("Oval", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                faceShapeContainer.setVisibility(View.GONE);
                break;

            case R.id.round_shape:
                mPost.setFaceShape("round");
                mAdapter.addItem(new Conversation("Round", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                faceShapeContainer.setVisibility(View.GONE);
                break;

            case R.id.diamond_shape:
                mPost.setFaceShape("diamond");
                mAdapter.addItem(new Conversation("Diamond", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                faceShapeContainer.setVisibility(View.GONE);
                break;

            case R.id.oblong_shape:
                mPost.setFaceShape("oblong");
                mAdapter.addItem(new Conversation("Oblong", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                faceShapeContainer.setVisibility(View.GONE);
                break;

            case R.id.square_shape:
                mPost.setFaceShape("square");
                mAdapter.addItem(new Conversation("Square", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                faceShapeContainer.setVisibility(View.GONE);
                break;

            case R.id.light_complexion:
                mPost.setSkinComplexion("light");
                mAdapter.addItem(new Conversation("Light", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                // Resumes the script at statement 4, the category question.
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                complexionContainer.setVisibility(View.GONE);
                break;

            case R.id.chocolate_complexion:
                mPost.setSkinComplexion("chocolate");
                mAdapter.addItem(new Conversation("Chocolate", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                complexionContainer.setVisibility(View.GONE);
                break;

            case R.id.dark_complexion:
                mPost.setSkinComplexion("dark");
                mAdapter.addItem(new Conversation("Dark", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                complexionContainer.setVisibility(View.GONE);
                break;

            case R.id.category_button:
                // Stays hair when no radio button is checked, because getCheckedRadioButtonId then
                // returns -1 and matches no case.
                String category = "hair";
                switch (categoryGroup.getCheckedRadioButtonId()) {
                    case R.id.hair:
                        category = "hair";
                        break;

                    case R.id.gele:
                        category = "gele";
                        break;
                }

                mPost.setCategory(category);
                // Capitalizes only the first letter for display, e.g. gele shows as Gele; the
                // value stored in mPost stays lowercase.
                mAdapter.addItem(new Conversation(category.substring(0, 1).toUpperCase()
                        + category.substring(1), Conversation.CONVERSATION_TYPE_USER));
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                // Resumes the script at statement 5, the style question.
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                categoryContainer.setVisibility(View.GONE);
                break;

            case R.id.style_button:
                // Blank or whitespace-only input is ignored, and the chat keeps waiting. Only the
                // check trims; the stored style is lowercased but not trimmed, so "  Braids " is
                // saved as "  braids ".
                if (styleField.getText().toString().trim().length() > 0) {
                    Utils.hideKeyboard(getActivity());
                    String style = styleField.getText().toString().toLowerCase();
                    mPost.setStyle(style);
                    mAdapter.addItem(new Conversation(style, Conversation.CONVERSATION_TYPE_USER));
                    nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                    // Resumes the script at statement 6, the gender question.
                    mConversationHandler.postDelayed(mConversationRunnable, 1000);
                    styleContainer.setVisibility(View.GONE);
                }
                break;

            case R.id.gender_button:
                // Stays female when neither radio button is checked.
                String gender = "female";
                switch (genderGroup.getCheckedRadioButtonId()) {
                    case R.id.female:
                        gender = "female";
                        break;

                    case R.id.male:
                        gender = "male";
                        break;
                }
                mPost.setGender(gender);
                mAdapter.addItem(new Conversation(gender.substring(0, 1).toUpperCase()
                        + gender.substring(1), Conversation.CONVERSATION_TYPE_USER));
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                // Resumes the script at statement 7, the closing line, which then leads to
                // pushPost. After a publish failure, the index is already past the end, so this
                // run goes straight to pushPost.
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                genderContainer.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result is acted on. Any other result brings the camera button back so
        // the user can capture again.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case REQUEST_GET_SELFIE_PHOTO:
                    // The camera result carries the local file path under file_path_arg. The path
                    // is shown as an image message before the upload starts.
                    String selfieFilePath = data.getStringExtra("file_path_arg");
                    mAdapter.addItem(new Conversation(selfieFilePath, Conversation.CONVERSATION_TYPE_IMAGE));
                    mAdapter.addItem(new Conversation("Hang on...", Conversation.CONVERSATION_TYPE_DREA));
                    nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                    final Uri fileUri = Uri.fromFile(new File(selfieFilePath));
                    // Two uploads from one user with the same file name go to the same path.
                    StorageReference photoRef = mStorage.child(mCurrentUser.getUsername())
                            .child(fileUri.getLastPathSegment());
                    photoRef.putFile(fileUri)
                            .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    // document() with no path creates a reference with a generated
                                    // id without writing anything; the write happens later in
                                    // pushPost.
                                    mNewPostRef = FirebaseFirestore.getInstance()
                                            .collection("Feed").document();

                                    // The post carries its own document id, so it can be found
                                    // from its data.
                                    mPost.setId(mNewPostRef.getId());
                                    mPost.setUploader(mCurrentUser.getUsername());
                                    mPost.setUploaderId(mCurrentUser.getId());
                                    mPost.setUploaderPhotoUrl(String.valueOf(mCurrentUser.getPhotoUrl()));
                                    mPost.setImageUrl(String.valueOf(taskSnapshot.getDownloadUrl()));

                                    // The download URL is appended to the user's list, starting a
                                    // new list when the user has none. It reaches Users only
                                    // through the merge in pushPost.
                                    ArrayList<String> uploadedImages = mCurrentUser.getUploadedImages();
                                    uploadedImages = uploadedImages == null ? new ArrayList<String>() : uploadedImages;
                                    uploadedImages.add(String.valueOf(taskSnapshot.getDownloadUrl()));
                                    mCurrentUser.setUploadedImages(uploadedImages);

                                    mAdapter.addItem(new Conversation("Photo saved successfully.", Conversation.CONVERSATION_TYPE_DREA));
                                    // The index moved past the photo step when statement 1 was
                                    // shown, so this resumes at statement 2, the face shape
                                    // question.
                                    mConversationHandler.postDelayed(mConversationRunnable, 1000);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // The index still points at statement 2, so a later successful
                                    // upload resumes the chat at the same place.
                                    mAdapter.addItem(new Conversation("An error occurred while saving your photo, please try again.", Conversation.CONVERSATION_TYPE_DREA));
                                    cameraFab.show();
                                }
                            });
                    break;

            }
        } else {
            // Non-OK results, such as a cancelled capture, land here and restore the button that
            // onClick hid.
            cameraFab.show();
        }
    }

    /**
     * Writes the post to its pre-generated Feed document, then adds one to the user's post count
     * and merges the user into Users/<id>. It relies on mNewPostRef, which is set only after a
     * successful photo upload. If either write fails, the gender step is shown again, and
     * answering it runs the push again.
     */
    private void pushPost() {
        // The user write starts only from a successful completion of this post write, so a user is
        // never updated for a post that was not saved.
        mNewPostRef.set(mPost).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // A failed post write is handled by the failure listener below.
                if (!task.isSuccessful()) {
                    return;
                }
                // The count is raised in memory before the user write; a failed user write takes
                // the raise back, so a repeat of pushPost raises it only once.
                mCurrentUser.setPostCount(mCurrentUser.getPostCount() + 1);
                // SetOptions.merge keeps the fields in Users/<id> that the User object does not
                // set. The object carries the raised post count and the new image URL.
                FirebaseFirestore.getInstance()
                        .collection("Users")
                        .document(mCurrentUser.getId())
                        .set(mCurrentUser, SetOptions.merge())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Toast.makeText(getContext(), "Hair model successfully published.", Toast.LENGTH_SHORT).show();
                                // Closes the hosting activity once both writes have succeeded.
                                getActivity().finish();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // If the user update fails, the count is taken back, and the next
                                // push writes the post and the user again.
                                mCurrentUser.setPostCount(mCurrentUser.getPostCount() - 1);
                                mAdapter.addItem(new Conversation("An error occurred while publishing your model, please try again.", Conversation.CONVERSATION_TYPE_DREA));
                                genderContainer.setVisibility(View.VISIBLE);
                            }
                        });
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // If the post write fails, the chat stays at its end, and the gender
                        // step is shown again for another attempt.
                        mAdapter.addItem(new Conversation("An error occurred while publishing your model, please try again.", Conversation.CONVERSATION_TYPE_DREA));
                        genderContainer.setVisibility(View.VISIBLE);
                    }
                });
    }
}
