/*
 * Runs a scripted onboarding chat and saves the answers onto the user. onCreateView fills the
 * conversation list with prompts and starts a runnable on a main-thread Handler. Each run of that
 * runnable appends one prompt to the adapter and counts its place with currentStatement. Prompts
 * that need an answer stop the chain and show an input instead of reposting. The click handlers,
 * the camera result and the username check callbacks write each answer onto mUser and repost the
 * runnable, which picks up at the next prompt. Once currentStatement passes the end of the list,
 * the runnable merges mUser into its Firestore document and opens the feed.
 */
package ai.belvivia.android.auth;

import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.camera.CameraActivity;
import ai.belvivia.android.drea.Conversation;
import ai.belvivia.android.drea.ConversationAdapter;
import ai.belvivia.android.feed.FeedActivity;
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
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DreaWelcomeFragment extends Fragment implements AuthContract.AdditionalDetailsView, View.OnClickListener {

    /**
     * Request code for the camera activity; onActivityResult only handles results that carry it.
     */
    private static final int REQUEST_GET_SELFIE_PHOTO = 100;

    /**
     * Parcelled user from the arguments. Every answer is set on it, and the whole object is what
     * gets merged into Firestore at the end.
     */
    private User mUser;
    /**
     * Root "photos" folder in Firebase Storage; selfies are uploaded under photos/<username>/.
     */
    private StorageReference mStorage;

    private ConversationAdapter mAdapter;
    /**
     * Index into conversation of the next prompt the runnable will show. onFailure resets it to 1
     * to ask for a username again, and the runnable saves once it reaches conversation.size().
     */
    int currentStatement = 0;
    private Runnable mConversationRunnable;
    private Handler mConversationHandler;

    private View view;
    private NestedScrollView nestedScrollView;

    private CardView usernameContainer;
    private EditText usernameField;
    private CardView genderContainer;
    private RadioGroup genderGroup;
    private FloatingActionButton cameraFab;
    private HorizontalScrollView faceShapeContainer;
    private HorizontalScrollView complexionContainer;

    private AuthContract.UserActionsListener mActionsListener;
    private String mUsername;

    private int winkEmojiUnicode = 0x1F609;
    private int cryEmojiUnicode = 0x1F622;

    /**
     * Prompts in display order. It stays empty unless the firstUse flag is true, and it gains a
     * greeting at index 2 after a username passes the check.
     */
    private List<Conversation> conversation = new ArrayList<>();

    /**
     * The user must be non-null: the runnable and the click handlers write onto it and read its id
     * and username. It is kept in the arguments, so a fragment the system recreates still has it.
     */
    public static DreaWelcomeFragment newInstance(User user) {
        DreaWelcomeFragment dreaWelcomeFragment = new DreaWelcomeFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        dreaWelcomeFragment.setArguments(args);
        return dreaWelcomeFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = getArguments().getParcelable("user");
        mStorage = FirebaseStorage.getInstance().getReference().child("photos");
        // This fragment is the view for the username check; onSuccess and onFailure below carry
        // the conversation on from its answer.
        mActionsListener = new AuthPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept, so a later onCreateView returns the same view and
        // neither rebuilds the list nor posts the runnable a second time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_drea_welcome, container, false);

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.toolbar_elevation));

            faceShapeContainer = view.findViewById(R.id.face_shape_container);
            complexionContainer = view.findViewById(R.id.complexion_container);
            cameraFab = view.findViewById(R.id.camera_button);
            usernameContainer = view.findViewById(R.id.username_container);
            usernameField = view.findViewById(R.id.username_field);
            ImageButton usernameButton = view.findViewById(R.id.username_button);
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

            usernameButton.setOnClickListener(this);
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
            // Scrolling is left to the outer NestedScrollView, which each new message scrolls to
            // its bottom.
            mRecyclerView.setNestedScrollingEnabled(false);

            SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
            // The flag defaults to true when the key is absent. With false the list stays empty,
            // so the first run finds currentStatement 0 >= size 0 and saves the profile straight
            // away.
            boolean firstUse = prefs.getBoolean("firstUse", true);

            if (firstUse) {
                conversation.add(new Conversation("Hi there, \nI'm Drea. \nI'm here to guide you through using this app", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("Choose a username", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("What's your gender?", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("Could you upload a properly lit image of your face?", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("What's your face shape?", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("What's your complexion?", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("Just a moment, creating your Magic profile.", Conversation.CONVERSATION_TYPE_DREA));
            }

            List<Conversation> conversationStatement = new ArrayList<>();
            // The adapter starts empty and receives prompts and replies one at a time through
            // addItem; the conversation list itself is never handed to it.
            mAdapter = new ConversationAdapter(conversationStatement);
            mRecyclerView.setAdapter(mAdapter);

            // The handler is created on the main thread, so every run of the runnable and every
            // postDelayed below executes on the UI thread that touches the views.
            mConversationHandler = new Handler();
            // Shows the next statement; statements that need user input pause the sequence until answered.
            mConversationRunnable = new Runnable() {
                @Override
                public void run() {
                    // Reached after the last prompt, or at once when the list is empty. Nothing is
                    // reposted here, so the chain stays stopped until a later post, such as a
                    // complexion click after a failed save.
                    if (currentStatement >= conversation.size()) {
                        mUser.setMagicProfileCreated(true);
                        // SetOptions.merge writes mUser's fields into the Users document named by
                        // its id and keeps document fields that the object does not carry.
                        FirebaseFirestore.getInstance()
                                .collection("Users")
                                .document(mUser.getId())
                                .set(mUser, SetOptions.merge())
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // A failed save shows the complexion step again, and
                                        // answering it runs the save again.
                                        if (!task.isSuccessful()) {
                                            mAdapter.addItem(new Conversation("An error occurred while creating your profile, please try again.", Conversation.CONVERSATION_TYPE_DREA));
                                            complexionContainer.setVisibility(View.VISIBLE);
                                            return;
                                        }
                                        // The user is stored as the app's current user before the
                                        // feed opens, and the hosting activity is then finished so
                                        // that back does not return to onboarding.
                                        BelviVia.setCurrentUser(mUser);
                                        startActivity(new Intent(getContext(), FeedActivity.class));
                                        getActivity().finish();
                                    }
                                });
                        return;
                    }

                    mAdapter.addItem(conversation.get(currentStatement));
                    nestedScrollView.fullScroll(View.FOCUS_DOWN);

                    // These indices assume the greeting has already been inserted at 2. Index 1 is
                    // the username prompt, and after onSuccess index 3 is gender, 4 is the photo
                    // request, 5 is face shape and 6 is complexion. Each branch drops any pending
                    // copy of this runnable, and the matching answer handler posts the next run.
                    if (currentStatement == 1) {
                        mConversationHandler.removeCallbacks(this);
                        usernameContainer.setVisibility(View.VISIBLE);
                    } else if (currentStatement == 3) {
                        mConversationHandler.removeCallbacks(this);
                        genderContainer.setVisibility(View.VISIBLE);
                    } else if (currentStatement == 4) {
                        mConversationHandler.removeCallbacks(this);
                        cameraFab.show();
                    } else if (currentStatement == 5) {
                        mConversationHandler.removeCallbacks(this);
                        faceShapeContainer.setVisibility(View.VISIBLE);
                    } else if (currentStatement == 6) {
                        mConversationHandler.removeCallbacks(this);
                        complexionContainer.setVisibility(View.VISIBLE);
                    } else {
                        // Other prompts advance on their own after 70 ms per trimmed character.
                        // For example, "Just a moment, creating your Magic profile." has 43
                        // characters, so the save runs 3010 ms after that prompt appears.
                        mConversationHandler.postDelayed(this, conversation.get(currentStatement).getConversationString().trim().length() * 70);
                    }

                    currentStatement++;

                    // After statement 0, a second run is queued at 2000 ms beside the length-based
                    // one. Whichever fires first shows statement 1, and that branch's
                    // removeCallbacks drops the other.
                    if (currentStatement == 1) {
                        mConversationHandler.postDelayed(mConversationRunnable, 2000);
                    }
                }
            };
            // The first prompt appears 500 ms after the view is built.
            mConversationHandler.postDelayed(mConversationRunnable, 500);

        }
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The FAB hides while the camera runs; onActivityResult shows it again on cancel or on
            // a failed upload.
            case R.id.camera_button: {
                Intent intent = new Intent(getContext(), CameraActivity.class);
                intent.putExtra("startedForResult", true);
                startActivityForResult(intent, REQUEST_GET_SELFIE_PHOTO);
                cameraFab.hide();
                break;
            }

            case R.id.username_button: {
                // Blank input is ignored, and the username field stays open.
                if (usernameField.getText().toString().trim().length() > 0) {
                    Utils.hideKeyboard(getActivity());

                    mUsername = usernameField.getText().toString().toLowerCase().trim();

                    // Any pending run is dropped so the chat waits for the availability check;
                    // onSuccess or onFailure posts the next run.
                    mConversationHandler.removeCallbacks(mConversationRunnable);
                    mAdapter.addItem(new Conversation(mUsername, Conversation.CONVERSATION_TYPE_USER));
                    nestedScrollView.fullScroll(View.FOCUS_DOWN);
                    mAdapter.addItem(new Conversation("Checking username availability, please wait...", Conversation.CONVERSATION_TYPE_DREA));
                    nestedScrollView.fullScroll(View.FOCUS_DOWN);

                    mActionsListener.checkUsernameAvailability(mUsername);
                    usernameContainer.setVisibility(View.GONE);
                }
                break;
            }

            case R.id.gender_button: {
                // Female is the fallback when no button is checked or the checked id matches
                // neither case.
                String gender = "female";
                switch (genderGroup.getCheckedRadioButtonId()) {
                    case R.id.female:
                        gender = "female";
                        break;
                    case R.id.male:
                        gender = "male";
                        break;
                }

                mUser.setGender(gender);

                // Capitalises the first letter for the reply bubble; for example, "male" is shown
                // as "Male".
                mAdapter.addItem(new Conversation(gender.substring(0, 1).toUpperCase() + gender.substring(1), Conversation.CONVERSATION_TYPE_USER));
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                genderContainer.setVisibility(View.GONE);
                break;
            }

            // Each face-shape and complexion case stores a lowercase value, echoes it as an icon
            // reply, hides its picker and posts the next prompt after 1000 ms.
            case R.id.heart_shape: {
                mUser.setFaceShape("heart");

                mAdapter.addItem(new Conversation("Heart", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                faceShapeContainer.setVisibility(View.GONE);
                break;
            }

            case R.id.oval_shape: {
                mUser.setFaceShape("oval");

                mAdapter.addItem(new Conversation("Oval", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                faceShapeContainer.setVisibility(View.GONE);
                break;
            }

            case R.id.round_shape: {
                mUser.setFaceShape("round");

                mAdapter.addItem(new Conversation("Round", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                faceShapeContainer.setVisibility(View.GONE);
                break;
            }

            case R.id.oblong_shape: {
                mUser.setFaceShape("oblong");

                mAdapter.addItem(new Conversation("Oblong", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                faceShapeContainer.setVisibility(View.GONE);
                break;
            }

            case R.id.square_shape: {
                mUser.setFaceShape("square");

                mAdapter.addItem(new Conversation("Square", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                faceShapeContainer.setVisibility(View.GONE);
                break;
            }

            case R.id.diamond_shape: {
                mUser.setFaceShape("diamond");

                mAdapter.addItem(new Conversation("Diamond", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                faceShapeContainer.setVisibility(View.GONE);
                break;
            }

            case R.id.light_complexion: {
                mUser.setComplexion("light");

                mAdapter.addItem(new Conversation("Light", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                complexionContainer.setVisibility(View.GONE);
                break;
            }

            case R.id.chocolate_complexion: {
                mUser.setComplexion("chocolate");

                mAdapter.addItem(new Conversation("Chocolate", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                complexionContainer.setVisibility(View.GONE);
                break;
            }

            case R.id.dark_complexion: {
                mUser.setComplexion("dark");

                mAdapter.addItem(new Conversation("Dark", Conversation.CONVERSATION_TYPE_ICON));
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                mConversationHandler.postDelayed(mConversationRunnable, 1000);
                complexionContainer.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Maps the hour of day to a greeting: 0–11 gives morning, 12–15 afternoon and 16–23 evening.
     * For example, hour 15 gives "Good Afternoon" and hour 16 gives "Good Evening".
     */
    private String getTimeMessage() {
        int time = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String timeMessage;

        if (time >= 0 && time < 12)
            timeMessage = "Good Morning";
        else if (time >= 12 && time < 16)
            timeMessage = "Good Afternoon";
        else if (time >= 16 && time < 21)
            timeMessage = "Good Evening";
        else if (time >= 21 && time < 24)
            timeMessage = "Good Evening";
        else timeMessage = "Hello";
        return timeMessage;
    }

    public String getEmojiByUnicode(int unicode) {
        // Character.toChars yields a surrogate pair for code points above 0xFFFF, so 0x1F609
        // becomes a two-char string.
        return new String(Character.toChars(unicode));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than OK, including cancel, brings the camera button back. The photo
        // step can then be retried with currentStatement unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case REQUEST_GET_SELFIE_PHOTO: {
                    // The camera activity returns the local file path under "file_path_arg", and
                    // it is shown at once as an image message before the upload starts.
                    String selfieFilePath = data.getStringExtra("file_path_arg");

                    mAdapter.addItem(new Conversation(selfieFilePath, Conversation.CONVERSATION_TYPE_IMAGE));

                    mAdapter.addItem(new Conversation("Let me save that, hang on...", Conversation.CONVERSATION_TYPE_DREA));
                    nestedScrollView.fullScroll(View.FOCUS_DOWN);

                    Uri fileUri = Uri.fromFile(new File(selfieFilePath));
                    StorageReference filePath = mStorage.child(mUser.getUsername()).child(fileUri.getLastPathSegment());
                    filePath.putFile(fileUri)
                            .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    // A null list is replaced with a new one. The download URL is
                                    // appended to it and also becomes the profile photo URL.
                                    ArrayList<String> uploadedImages = mUser.getUploadedImages();
                                    if (uploadedImages == null) {
                                        uploadedImages = new ArrayList<>();
                                    }
                                    uploadedImages.add(String.valueOf(taskSnapshot.getDownloadUrl()));
                                    mUser.setUploadedImages(uploadedImages);
                                    mUser.setPhotoUrl(String.valueOf(taskSnapshot.getDownloadUrl()));

                                    mAdapter.addItem(new Conversation("Photo saved successfully.", Conversation.CONVERSATION_TYPE_DREA));
                                    // currentStatement already points past the photo prompt, so
                                    // this run shows the face-shape question.
                                    mConversationHandler.postDelayed(mConversationRunnable, 1000);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    mAdapter.addItem(new Conversation("An error occurred while saving your photo, please try again.", Conversation.CONVERSATION_TYPE_DREA));
                                    // currentStatement is left past the photo prompt, so the
                                    // success of a later photo resumes at face shape.
                                    cameraFab.show();
                                }
                            });

                    break;
                }
            }
        } else {
            cameraFab.show();
        }
    }

    @Override
    public void displayToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void displayProgress(boolean isDisplay) {

    }

    @Override
    public void onSuccess() {
        // mUsername was already lowercased and trimmed in onClick before the check.
        mUser.setUsername(mUsername.toLowerCase().trim());
        // Inserting at index 2 shifts the gender, photo, face-shape, complexion and closing
        // prompts up by one, which the runnable's index checks rely on. currentStatement is 2
        // here, so the next run shows this greeting, for example "Good Evening <username>", and
        // then advances to gender by itself.
        conversation.add(2, new Conversation(getTimeMessage() + " " + mUsername, Conversation.CONVERSATION_TYPE_DREA));
        mConversationHandler.postDelayed(mConversationRunnable, 1000);
    }

    @Override
    public void onFailure() {
        mAdapter.addItem(new Conversation("That username is already taken.", Conversation.CONVERSATION_TYPE_DREA));
        nestedScrollView.fullScroll(View.FOCUS_DOWN);
        // Setting this back to 1 makes the next run repeat "Choose a username" and reopen the
        // username field. The greeting is only inserted on success, so the indices stay as they
        // were.
        currentStatement = 1;
        mConversationHandler.postDelayed(mConversationRunnable, 1000);
    }

}
