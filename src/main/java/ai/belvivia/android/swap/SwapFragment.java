/*
 * Lets the user pick a selfie and a reference photo through the camera screen, then uploads both
 * to the swap endpoint and shows the returned swap image. Each picker tile starts CameraActivity
 * for a result under its own request code, and onActivityResult stores the returned file path and
 * previews it. The swap button calls performSwap, which does nothing until both paths are set. It
 * then sends the two files with Retrofit and, on success, loads the response's image URL into the
 * swap view with Glide. The host activity must implement Interface, or attaching fails.
 */
package ai.belvivia.android.swap;

import ai.belvivia.android.BelviViaApiClient;
import ai.belvivia.android.BelviViaApiInterface;
import ai.belvivia.android.R;
import ai.belvivia.android.camera.CameraActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SwapFragment extends Fragment {
    private static final String TAG = "SWAP";
    /**
     * The two request codes only need to differ so onActivityResult can tell which tile asked for
     * the photo.
     */
    private static final int REQUEST_GET_SELFIE_PHOTO = 610;
    private static final int REQUEST_GET_REF_PHOTO = 620;

    /**
     * Filled in onCreate with the current Firebase user, which is null when nobody is signed in;
     * nothing else in this class reads them.
     */
    FirebaseAuth mAuth;
    FirebaseUser mCurrentUser;

    private ImageView mSelfieImage;
    private ImageView mRefImage;
    private ImageView mSwapImage;

    /**
     * Local paths of the picked photos; they stay null until a camera result arrives and are
     * replaced by each later pick.
     */
    private String mSelfieFilePath;
    private String mRefFilePath;

    private Interface mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swap, container, false);

        CardView selfieButton = view.findViewById(R.id.selfie_container);
        CardView refButton = view.findViewById(R.id.ref_container);
        mSelfieImage = view.findViewById(R.id.selfie_image);
        mRefImage = view.findViewById(R.id.ref_image);
        mSwapImage = view.findViewById(R.id.swap_image);

        selfieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CameraActivity.class);
                intent.putExtra("startedForResult", true);
                // The result comes back through onActivityResult under REQUEST_GET_SELFIE_PHOTO.
                startActivityForResult(intent, REQUEST_GET_SELFIE_PHOTO);
            }
        });

        refButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CameraActivity.class);
                intent.putExtra("startedForResult", true);
                startActivityForResult(intent, REQUEST_GET_REF_PHOTO);
            }
        });

        view.findViewById(R.id.swap_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSwap();
            }
        });

        return view;
    }

    private void performSwap() {
        Log.e(TAG, "Swapping!!!");
        // Both photos must be picked before a swap can be uploaded
        if (mSelfieFilePath == null || mRefFilePath == null) {
            return;
        }
        File selfieFile = new File(mSelfieFilePath);
        File refFile = new File(mRefFilePath);
        // Each file becomes a request body typed multipart/form-data; the selfie is passed to swap
        // first and the reference second.
        RequestBody selfie = RequestBody.create(MediaType.parse("multipart/form-data"), selfieFile);
        RequestBody ref = RequestBody.create(MediaType.parse("multipart/form-data"), refFile);

        // A service proxy is created from BelviViaApiClient's Retrofit instance on every swap.
        BelviViaApiInterface mirrorApiInterface = BelviViaApiClient.getClient().create(BelviViaApiInterface.class);
        Call<SwapResponse> call = mirrorApiInterface.swap(selfie, ref);

        // enqueue runs the upload asynchronously, so performSwap returns at once and the outcome
        // arrives in one of the two callbacks.
        call.enqueue(new Callback<SwapResponse>() {
            @Override
            public void onResponse(Call<SwapResponse> call, Response<SwapResponse> response) {
                // The user left the screen before the answer came.
                if (getActivity() == null) return;
                if(response.isSuccessful()) {
                    Toast.makeText(getActivity(), "Swap successfully performed.", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, " " + response.body());
                    Log.e(TAG, " " + response.message());
                    Log.e(TAG, " " + response.raw());
                    // Loading through the application context keeps this Glide request from being
                    // tied to the fragment's lifecycle; the result replaces the placeholder in
                    // mSwapImage.
                    Glide.with(getActivity().getApplicationContext())
                            .load(response.body().getSwapImageUrl())
                            .fitCenter()
                            .placeholder(R.drawable.placeholder_image)
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(mSwapImage);
                }
                else {
                    // An HTTP error status lands here, while network or conversion failures go to
                    // onFailure.
                    Toast.makeText(getActivity(), "Failed to perform Swap\n Error: " + response.message(), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, " " + response.body());
                    Log.e(TAG, " " + response.message());
                    Log.e(TAG, " " + response.raw());
                }
            }

            @Override
            public void onFailure(Call<SwapResponse> call, Throwable t) {
                // A detached fragment has no activity to show a toast on.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Error uploading photo. Try again", Toast.LENGTH_LONG).show();
                Log.e(TAG, "onFailure " + t.getMessage());
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Interface declares no methods, so this check only makes the host opt in; mListener is
        // kept until onDetach clears it.
        if(!(context instanceof Interface)) {
            throw new RuntimeException(context.toString() + " must implement Interface method");
        }

        mListener = (Interface) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera result leaves the earlier path and preview untouched.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GET_SELFIE_PHOTO:
                    // The camera screen returns the saved photo's path under "file_path_arg", and
                    // that path is shown in the selfie tile.
                    mSelfieFilePath = data.getStringExtra("file_path_arg");
                    mSelfieImage.setImageURI(Uri.parse(mSelfieFilePath));
                    break;

                case REQUEST_GET_REF_PHOTO:
                    mRefFilePath = data.getStringExtra("file_path_arg");
                    mRefImage.setImageURI(Uri.parse(mRefFilePath));
                    break;

                default:
                    break;
            }
        }
    }

    public interface Interface {

    }
}
