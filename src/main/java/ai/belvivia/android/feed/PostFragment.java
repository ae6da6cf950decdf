/*
 * Shows a captured selfie from a file path, collects a caption, category, style and gender, and
 * publishes them in two steps. First it sends the image and text fields as one multipart request
 * to the remote service. On a successful response it copies the server's values into a Post and
 * writes that Post to a Firestore document in "Feed" whose id was reserved before the upload. The
 * same id is sent with the upload, so the server record and the Firestore document share it. The
 * host activity must implement Interface, and is told only after both steps succeed.
 */
package ai.belvivia.android.feed;

import ai.belvivia.android.BelviViaApiClient;
import ai.belvivia.android.BelviViaApiInterface;
import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.User;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.GsonBuilder;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostFragment extends Fragment {
    /**
     * Read from the arguments in onCreate, then used both for the preview and as the file that is
     * uploaded.
     */
    private String mSelfieFilePath;

    /**
     * Host callback, set in onAttach and cleared in onDetach; the asynchronous callbacks treat
     * null as "no longer attached" and skip all UI work.
     */
    private Interface mListener;

    /**
     * Obtained in onCreateView, so it exists only once the view has been built; the publish click
     * is the only user.
     */
    private FirebaseFirestore db;

    /**
     * Snapshot of the signed-in user taken once in onCreate; it supplies the uploader's name, id
     * and photo URL for every publish.
     */
    private User mCurrentUser;

    /**
     * The file path is used twice: parsed as a URI for the preview, and opened as a File for the
     * multipart upload. It is kept in the arguments, so a recreated fragment has it too.
     */
    public static PostFragment newInstance(String filePath) {
        PostFragment postFragment = new PostFragment();
        Bundle args = new Bundle();
        args.putString("file_path_arg", filePath);
        postFragment.setArguments(args);
        return postFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance: getArguments() is null for a fragment built any
        // other way, and this line would then throw.
        mSelfieFilePath = getArguments().getString("file_path_arg");
        mCurrentUser = BelviVia.getCurrentUser();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post, container, false);
        db = FirebaseFirestore.getInstance();

        ImageView selfieImage = (ImageView) view.findViewById(R.id.selfie_image);
        selfieImage.setImageURI(Uri.parse(mSelfieFilePath));

        final EditText selfieCaption = (EditText) view.findViewById(R.id.selfie_caption);
        final EditText selfieCategory = (EditText) view.findViewById(R.id.selfie_category);
        final EditText selfieStyle = (EditText) view.findViewById(R.id.selfie_style);
        final RadioGroup genderGroup = (RadioGroup) view.findViewById(R.id.gender);

        Button publishButton = (Button) view.findViewById(R.id.publish_button);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not cancelable, so the user cannot start a second publish from this screen while
                // one is in flight; each outcome that still has a listener dismisses it.
                final ProgressDialog dialog = new ProgressDialog(getContext());
                dialog.setMessage("Pushing hair model...");
                dialog.setCancelable(false);
                dialog.show();

                // document() with no path only allocates a reference with a generated id and
                // writes nothing; the write happens after the upload succeeds.
                final DocumentReference newPostRef = db.collection("Feed").document();

                String uploaderName = mCurrentUser.getUsername();
                String gender = "female";

                // Any checked id other than R.id.male gives "female", including -1 when no radio
                // button is checked.
                switch (genderGroup.getCheckedRadioButtonId()) {
                    case R.id.male:
                        gender = "male";
                        break;

                    case R.id.female:
                    default:
                        gender = "female";
                }

                // The typed text is passed as entered, without trimming.
                final Post post = new Post(selfieCaption.getText().toString(),
                        selfieCategory.getText().toString(),
                        selfieStyle.getText().toString(),
                        gender,
                        uploaderName);

                post.setId(newPostRef.getId());
                post.setUploaderId(mCurrentUser.getId());
                // String.valueOf turns a null photo URL into the text "null" rather than leaving
                // the field null.
                post.setUploaderPhotoUrl(String.valueOf(mCurrentUser.getPhotoUrl()));

                File file = new File(mSelfieFilePath);
                // Each value becomes its own part of the multipart request; the image part carries
                // the file's bytes and the rest are plain text.
                RequestBody requestSelfie = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                RequestBody requestId = RequestBody.create(MediaType.parse("text/plain"), post.getId());
                // Runs of whitespace become a single dot, so "first  last" is sent as
                // "first.last", while the Post keeps the name unchanged.
                RequestBody requestUploader = RequestBody.create(MediaType.parse("text/plain"), uploaderName.replaceAll("\\s+", "."));
                // Trimmed and lower-cased before sending, so " Bob Cut " is sent as "bob cut".
                RequestBody requestCategory = RequestBody.create(MediaType.parse("text/plain"), post.getNominalCategory().trim().toLowerCase());
                RequestBody requestStyle = RequestBody.create(MediaType.parse("text/plain"), post.getStyle());
                RequestBody requestGender = RequestBody.create(MediaType.parse("text/plain"), post.getGender());

                // A new service proxy is created on every click from the shared Retrofit client.
                BelviViaApiInterface belviViaService = BelviViaApiClient
                        .getClient()
                        .create(BelviViaApiInterface.class);
                // The parts are passed as selfie, uploader, id, category, style, gender, which
                // differs from the order they were built in; it must match the parameter order of
                // publishPost.
                Call<UploadResponse> call = belviViaService
                        .publishPost(requestSelfie,
                                requestUploader,
                                requestId,
                                requestCategory,
                                requestStyle,
                                requestGender);

                // enqueue returns at once and Retrofit delivers the callbacks on the Android main
                // thread, so the dialog and toasts can be touched from them.
                call.enqueue(new Callback<UploadResponse>() {
                    @Override
                    public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                        if (response.isSuccessful()) {
                            // The dialog stays up with a new message while the Firestore write
                            // runs.
                            dialog.setMessage("Housekeeping...");
                            // Server values replace or add fields on the post; the category is
                            // trimmed and lower-cased again here, whatever form the server sent.
                            post.setCategory(response.body().getCategory().trim().toLowerCase());
                            post.setImageUrl(response.body().getHairModelUrl());
                            post.setCreator(response.body().getCreator());
                            post.setFaceShape(response.body().getFaceShape());
                            post.setIndex(response.body().getIndex());
                            post.setLikes(response.body().getLikes());
                            // The score arrives as text and is parsed here; a missing or
                            // non-numeric value throws at this line before anything is written.
                            post.setRelevanceScore(Double.valueOf(response.body().getRelevancyScore()));
                            post.setSkinComplexion(response.body().getSkinComplexion());
                            post.setStorageLocation(response.body().getStorageLocation());
                            // set without merge options writes the whole post into the reserved
                            // document.
                            newPostRef.set(post).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Detached (e.g. recreated) meanwhile: no screen to update.
                                    if (mListener == null) {
                                        return;
                                    }
                                    // Dismissed only after the Firestore write finishes, so one
                                    // dialog covers both the upload and the write.
                                    dialog.dismiss();
                                    if (!task.isSuccessful()) {
                                        Toast.makeText(getContext(), "An error occurred, please try again.\n" + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    Toast.makeText(getContext(), "Hair model successfully published.", Toast.LENGTH_SHORT).show();
                                    // The host is notified only on the path where the upload and
                                    // the write both succeeded.
                                    mListener.onHairModelPublished();
                                }
                            });
                        } else if (mListener != null) {
                            // Reached for an HTTP status outside 200–299 while still attached;
                            // when detached, nothing is shown and the dialog is left as it is.
                            dialog.dismiss();
                            Toast.makeText(getContext(), "An error occurred, please try again.\n" + response.message(), Toast.LENGTH_LONG).show();
                        }
                        // These log lines run for every response, successful or not, after the
                        // branch above has been taken.
                        Log.e("UPLOAD", " Body => " + response.body());
                        Log.e("UPLOAD", " Message => " + response.message());
                        Log.e("UPLOAD", " Raw => " + response.raw());
                        Log.e("UPLOAD", " Pretty => " + new GsonBuilder().setPrettyPrinting().create().toJson(response.body()));
                    }

                    // Called when no usable response was obtained, for example a network error or
                    // a body that could not be converted.
                    @Override
                    public void onFailure(Call<UploadResponse> call, Throwable t) {
                        if (mListener == null) {
                            return;
                        }
                        dialog.dismiss();
                        Toast.makeText(getContext(), "Request failed.\n" + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Interface; otherwise this cast throws ClassCastException during
        // attach.
        mListener = (Interface) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Package-private callback that the host activity implements to learn that a post is fully
     * published.
     */
    interface Interface {
        void onHairModelPublished();
    }
}
