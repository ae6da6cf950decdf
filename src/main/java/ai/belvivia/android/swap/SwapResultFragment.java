/*
 * Runs one hairstyle swap for the post passed to newInstance. When its view is created it asks for
 * a source photo, either the profile photo or a new selfie from CameraActivity. It sends that
 * photo with the post's image URL to the swap API through Retrofit and shows the returned image.
 * It then enables share, download and push buttons and raises the swap counts in Firestore. The
 * push button writes a Swap document to the SwapRoom collection and updates the user. The host
 * activity must implement Interface, and two shared-preference flags make some messages appear
 * only once.
 */
package ai.belvivia.android.swap;

import ai.belvivia.android.BelviViaApiClient;
import ai.belvivia.android.BelviViaApiInterface;
import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.camera.CameraActivity;
import ai.belvivia.android.model.Post;
import ai.belvivia.android.model.Swap;
import ai.belvivia.android.model.User;
import ai.belvivia.android.utils.FileDownloadTask;
import ai.belvivia.android.utils.FileShareTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SwapResultFragment extends Fragment {

    /**
     * Ties the startActivityForResult call in the source picker to the matching case in
     * onActivityResult.
     */
    private static final int REQUEST_GET_SELFIE_PHOTO = 610;
    private static final String TAG = "SWAP";
    /**
     * Root view kept so the swap callback can still reach push_button_container after onCreateView
     * has returned.
     */
    private View view;

    public interface Interface {
        void onFirstPushToSwapRoom(Post post);
    }

    /**
     * Host activity cast in onAttach and cleared in onDetach; sendSwapToSwapRoom calls it only on
     * the user's first successful push.
     */
    private Interface mListener;
    private Post mRefPost;
    private ImageView mSwapImage;
    private FloatingActionButton mPushButton;
    private ImageButton mShareButton;
    private ImageButton mDownloadButton;
    private FirebaseAuth mAuth;
    /**
     * onCreate replaces this value with the result of BelviVia.fetchCurrentUser().
     */
    private User mCurrentUser = BelviVia.getCurrentUser();
    private FirebaseFirestore db;

    /**
     * Set from the response on each successful swap; the push, share and download listeners read
     * the URL from their own captured response instead.
     */
    private String mSwapUrl;
    /**
     * Path returned by CameraActivity in the "file_path_arg" extra; performSwap(false) builds its
     * upload file from it, so it must be set before that call.
     */
    private String mSelfieFilePath;
    private String mHairModelUrl;

    /**
     * Replaced on every sendSwapToSwapRoom call, including retries, because document() with no
     * path generates a fresh id each time.
     */
    private DocumentReference mNewSwapRef;

    /**
     * The post goes in the arguments bundle, so a fragment the system recreates still has it.
     * onCreate puts it in a field; performSwap and sendSwapToSwapRoom read its image URL and id.
     */
    public static SwapResultFragment newInstance(Post post) {
        SwapResultFragment fragment = new SwapResultFragment();
        Bundle args = new Bundle();
        args.putParcelable("post", post);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();
        // Relies on newInstance having set the arguments; without them getArguments() returns null
        // and this line throws.
        mRefPost = getArguments().getParcelable("post");
        mCurrentUser = BelviVia.fetchCurrentUser();
        db = FirebaseFirestore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_swap_result, container, false);
        mSwapImage = view.findViewById(R.id.swap_image);
        mPushButton = view.findViewById(R.id.push_button);
        mShareButton = view.findViewById(R.id.share_button);
        mDownloadButton = view.findViewById(R.id.download_button);

        // The source picker opens every time the view is created. Item 0 swaps with the profile
        // photo at once, if the user has one. Otherwise, and for any other item, the camera
        // opens, and the swap starts from onActivityResult.
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_item);
        arrayAdapter.add("Swap with profile photo");
        arrayAdapter.add("Swap with a selfie");

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A missing profile photo sends item 0 to the camera as well, so the profile path
                // only runs with a URL to send.
                if (which == 0 && mCurrentUser.getPhotoUrl() != null) {
                    performSwap(true);
                } else {
                    Intent intent = new Intent(getContext(), CameraActivity.class);
                    intent.putExtra("startedForResult", true);
                    startActivityForResult(intent, REQUEST_GET_SELFIE_PHOTO);
                }
            }
        });

        builderSingle.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling leaves the screen, since no swap can start without a source photo.
                getActivity().onBackPressed();
            }
        });
        builderSingle.show();
        return view;
    }

    /**
     * Profile mode sends both images as plain-text URLs; selfie mode uploads the file body at
     * mSelfieFilePath. The progress dialog cannot be cancelled, so the user waits until a callback
     * dismisses it. Both error dialogs offer Retry, which calls this method again with the same
     * flag.
     */
    private void performSwap(final boolean usingProfilePhoto) {

        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage("Swapping hair models, please wait...\nAverage time: 5 min. 07 seconds.");
        dialog.setCancelable(false);
        dialog.show();
        Log.e(TAG, "Swapping!!!");
        Call<SwapResponse> call;
        if (usingProfilePhoto) {
            // using profile photo
            RequestBody _hairModel = RequestBody.create(MediaType.parse("text/plain"), mRefPost.getImageUrl());
            RequestBody _selfie = RequestBody.create(MediaType.parse("text/plain"), mCurrentUser.getPhotoUrl());
            BelviViaApiInterface mirrorApiInterface = BelviViaApiClient.getClient().create(BelviViaApiInterface.class);
            call = mirrorApiInterface.swapWithProfilePhoto(_selfie, _hairModel);
        } else {
            File selfie = new File(mSelfieFilePath);
            RequestBody _selfie = RequestBody.create(MediaType.parse("multipart/form-data"), selfie);
            RequestBody _hairModel = RequestBody.create(MediaType.parse("text/plain"), mRefPost.getImageUrl());
            BelviViaApiInterface mirrorApiInterface = BelviViaApiClient.getClient().create(BelviViaApiInterface.class);
            call = mirrorApiInterface.swap(_selfie, _hairModel);
        }

        // Retrofit on Android delivers these callbacks on the main thread, so they may touch views
        // and show dialogs directly.
        call.enqueue(new Callback<SwapResponse>() {
            @Override
            public void onResponse(Call<SwapResponse> call, final Response<SwapResponse> response) {

                // Dismissed before the activity check so the uncancellable dialog still closes
                // when the fragment has been detached.
                dialog.dismiss();
                Log.e(TAG, "Done Swapping!!!");
                // The user left the screen while the server worked.
                if (getActivity() == null) return;

                if (response.isSuccessful()) {

                    Toast.makeText(getActivity(), "Swap successfully performed.", Toast.LENGTH_SHORT).show();

                    // Made visible here, once there is a swap result to push.
                    view.findViewById(R.id.push_button_container).setVisibility(View.VISIBLE);
                    mPushButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            sendSwapToSwapRoom(response.body().getSwapImageUrl());
                        }
                    });

                    mShareButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // downloadOnly fetches the full-size source into Glide's cache, then
                            // the image is reloaded into the view before FileShareTask receives
                            // the same URL.
                            Glide.clear(mSwapImage);
                            Glide.with(getContext()).load(response.body().getSwapImageUrl()).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                            Glide.with(getContext()).load(response.body().getSwapImageUrl()).fitCenter()
                                    .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.placeholder_image))
                                    .crossFade()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(mSwapImage);
                            new FileShareTask(getContext()).execute(response.body().getSwapImageUrl());
                        }
                    });

                    mDownloadButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Same reload sequence as share, with FileDownloadTask given the URL.
                            Glide.clear(mSwapImage);
                            Glide.with(getContext()).load(response.body().getSwapImageUrl()).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                            Glide.with(getContext()).load(response.body().getSwapImageUrl()).fitCenter()
                                    .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.placeholder_image))
                                    .crossFade()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(mSwapImage);
                            new FileDownloadTask(getContext()).execute(response.body().getSwapImageUrl());
                        }
                    });

                    // Explain the SwapRoom once, until the user dismisses it
                    mSwapUrl = response.body().getSwapImageUrl();
                    boolean isFirstSwap = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getBoolean("showSwapRoomMessage", true);
                    if (isFirstSwap) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        // 2. Chain together various setter methods to set the dialog characteristics
                        builder.setMessage("You can send your Swaps to the SwapRoom to let the community vote if you should make a hairstyle or not.")
                                .setTitle("SwapRoom!")
                                .setPositiveButton("I know", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // flag it
                                        getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("showSwapRoomMessage", false).apply();
                                    }
                                });

                        // 3. Get the AlertDialog from create()
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                    Log.e(TAG, " " + response.body());
                    Log.e(TAG, " " + response.message());
                    Log.e(TAG, " " + response.raw());
                    Log.e(TAG, " Pretty => " + new GsonBuilder().setPrettyPrinting().create().toJson(response.body()));

                    // DiskCacheStrategy.SOURCE keeps the original download on disk, and the share
                    // and download handlers reuse that cached source.
                    Glide.with(getContext()).load(response.body().getSwapImageUrl()).fitCenter()
                            .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.placeholder_image))
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(mSwapImage);

                    // Update local Post object
                    mRefPost.setSwapCount(mRefPost.getSwapCount() + 1);

                    // Update remote Post object
                    db.collection("Feed").document(mRefPost.getId()).update("swapCount", mRefPost.getSwapCount());

                    // Update remote user
                    mCurrentUser.setSwapCount(mCurrentUser.getSwapCount() + 1);
                    FirebaseFirestore.getInstance().collection("Users").document(mCurrentUser.getId()).set(mCurrentUser, SetOptions.merge());

                } else {
                    // Any non-2xx response ends here and always gets the face-detection message,
                    // whatever the server's reason.
                    Toast.makeText(getActivity(), "Failed to perform Swap\n Error: " + response.message(), Toast.LENGTH_SHORT).show();

                    Log.e(TAG, " " + response.body());
                    Log.e(TAG, " " + response.message());
                    Log.e(TAG, " " + response.raw());

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // 2. Chain together various setter methods to set the dialog characteristics
                    builder.setMessage("I could not detect your face. " +
                            "This may be due to a poor lighting condition. " +
                            "Please ensure your face is properly lit.")
                            .setTitle("Sorry!")
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    performSwap(usingProfilePhoto);
                                }
                            })
                            .setNegativeButton("Change Model", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    getActivity().onBackPressed();
                                }
                            });

                    // 3. Get the AlertDialog from create()
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onFailure(Call<SwapResponse> call, Throwable t) {
                // Transport or parsing failures get the same dialog and the same retry and back
                // choices as an unsuccessful response.
                dialog.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Error uploading photo. Try again", Toast.LENGTH_LONG).show();
                Log.e(TAG, "onFailure " + t.getMessage());

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setMessage("I could not detect your face. " +
                        "This may be due to a poor lighting condition. " +
                        "Please ensure your face is properly lit.")
                        .setTitle("Sorry!")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                performSwap(usingProfilePhoto);
                            }
                        })
                        .setNegativeButton("Change Model", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().onBackPressed();
                            }
                        });

                // 3. Get the AlertDialog from create()
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host that does not implement Interface fails at once instead of when the
        // first push needs the listener.
        if (context instanceof Interface) {
            mListener = (Interface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement Interface method");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, including backing out of the camera, leaves the screen. OK results
        // with other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GET_SELFIE_PHOTO:
                    mSelfieFilePath = data.getStringExtra("file_path_arg");
                    performSwap(false);
                    break;
            }
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Writes the Swap under a new SwapRoom id, and only after that write succeeds merges the
     * updated user. If either write fails, the method calls itself again, and the new call opens
     * its own dialog before this call's dialog is dismissed.
     */
    private void sendSwapToSwapRoom(final String swapUrl) {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage("Sending to SwapRoom...");
        dialog.setCancelable(false);
        dialog.show();

        mNewSwapRef = FirebaseFirestore.getInstance().collection("SwapRoom").document();

        Swap swap = new Swap();
        swap.setId(mNewSwapRef.getId());
        swap.setModelId(mRefPost.getId());
        swap.setUploader(mCurrentUser.getUsername());
        swap.setUploaderId(mCurrentUser.getId());
        // String.valueOf turns a null photo URL into the text "null" instead of leaving the field
        // empty.
        swap.setUploaderPhotoUrl(String.valueOf(mCurrentUser.getPhotoUrl()));
        swap.setImageUrl(swapUrl);

        ArrayList<String> previousUploadedImages = mCurrentUser.getUploadedImages();
        if (previousUploadedImages == null)
            previousUploadedImages = new ArrayList<>();
        // A retry after a failed write must not list the same swap again.
        if (!previousUploadedImages.contains(swapUrl))
            previousUploadedImages.add(swapUrl);
        // The change stays local until the user write succeeds, but a retry already sees the URL
        // in the list.
        mCurrentUser.setUploadedImages(previousUploadedImages);

        // onComplete runs whether or not the swap write succeeded. The user write follows only a
        // stored swap; a failed one is retried by the failure listener below.
        mNewSwapRef.set(swap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) return;
                FirebaseFirestore.getInstance().collection("Users").document(mCurrentUser.getId()).set(mCurrentUser, SetOptions.merge())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Toast.makeText(getContext(), "Sent to SwapRoom.", Toast.LENGTH_SHORT).show();
                                // On the first successful push the post goes to the host through
                                // the listener instead of going back; the flag then stays false,
                                // so later pushes just go back.
                                boolean isFirstSwap = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getBoolean("firstSwap", true);
                                if (isFirstSwap) {
                                    mListener.onFirstPushToSwapRoom(mRefPost);
                                    getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("firstSwap", false).apply();
                                } else
                                    getActivity().onBackPressed();

                                dialog.dismiss();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A failed user write re-runs the whole send, so a new SwapRoom id
                                // is generated and the swap is written again before the user write
                                // is retried.
                                sendSwapToSwapRoom(swapUrl);
                                dialog.dismiss();
                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The swap write failed, so nothing has been stored for the user yet, and the
                // whole send starts over.
                sendSwapToSwapRoom(swapUrl);
                dialog.dismiss();
            }
        });
    }
}
