/*
 * Runs a scripted chat with an assistant called Drea that can take a selfie and have it analysed
 * by a remote face-scan service. One Handler and one Runnable release the scripted lines into a
 * RecyclerView one at a time, and then show two reply buttons. When a button is tapped, its label
 * is copied into userActionString. The next run of the Runnable reads that label to decide whether
 * to leave the screen, open CameraActivity for a selfie, or upload the last selfie again. The
 * selfie path returned by the camera is uploaded by getFaceDetails, and its callbacks add the scan
 * results and new button labels to the same adapter.
 */
package ai.belvivia.android.drea;

import ai.belvivia.android.BelviViaApiClient;
import ai.belvivia.android.BelviViaApiInterface;
import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.camera.CameraActivity;
import ai.belvivia.android.model.User;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DreaFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult, used by onActivityResult to recognise a
     * returning camera result.
     */
    private static final int REQUEST_GET_SELFIE_PHOTO = 610;
    int currentPagerPosition;
    int pagerScrollState;
    /**
     * Index into the scripted list. It starts at -1 so that the first increment in the Runnable
     * shows entry 0.
     */
    int currentStatement = -1;
    private View view;
    private RecyclerView mRecyclerView;
    private ConversationAdapter mAdapter;
    private Handler mConversationHandler;
    private Runnable mConversationRunnable;
    private Interface mListener;
    private TextView userAction1, userAction2;
    /**
     * Label of the last tapped reply button. Each run of the conversation Runnable checks it to
     * choose its branch.
     */
    private String userActionString = "";
    /**
     * Closing line that the upload callbacks set and then append to the chat.
     */
    private String returnMessage = "blah";
    /**
     * Unicode code points above 0xFFFF, turned into text by getEmojiByUnicode.
     */
    private int winkEmojiUnicode = 0x1F609;
    private int cryEmojiUnicode = 0x1F622;
    private User mCurrentUser = BelviVia.getCurrentUser();
    /**
     * Path of the most recent selfie, kept so that a "Retry" tap can upload it again.
     */
    private String mSelfieFilePath;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in a field. If the view is created again for the same
        // fragment instance, the old one is returned and the script does not restart.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_drea, container, false);
            mCurrentUser = BelviVia.fetchCurrentUser();

            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
            ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.toolbar_elevation));

            mRecyclerView = view.findViewById(R.id.conversation_recycler_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.setNestedScrollingEnabled(false);
            List<Conversation> conversation = new ArrayList<>();
            String username = mCurrentUser.getUsername();
            // The flag defaults to true. It only becomes false when "Recommend" or "Choose a Hair
            // Model" is tapped in onClick.
            boolean firstUse = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getBoolean("firstUse", true);
            if (firstUse) {
                conversation.add(new Conversation("Hi " + username + ",", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation(getTimeMessage(), Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("I'm Drea, your artificial intelligence beauty expert. " + getEmojiByUnicode(winkEmojiUnicode), Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("Would you like to scan your face?", Conversation.CONVERSATION_TYPE_DREA));
            } else {
                conversation.add(new Conversation("Welcome back " + username + ",", Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation(getTimeMessage(), Conversation.CONVERSATION_TYPE_DREA));
                conversation.add(new Conversation("What would you like to do now?", Conversation.CONVERSATION_TYPE_DREA));
            }
            // The adapter starts empty. The scripted lines in conversation are passed in one by
            // one by the Runnable below.
            List<Conversation> conversationStatement = new ArrayList<>();
            mAdapter = new ConversationAdapter(conversationStatement);
            mRecyclerView.setAdapter(mAdapter);

            userAction1 = (TextView) view.findViewById(R.id.action1);
            userAction2 = (TextView) view.findViewById(R.id.action2);
            userAction1.setOnClickListener(this);
            userAction2.setOnClickListener(this);

            mConversationHandler = new Handler();
            // Each run handles one step. It either acts on userActionString, or shows the next
            // scripted line and schedules itself again. The scripted list is a local variable
            // captured here, so it lives as long as this Runnable.
            mConversationRunnable = new Runnable() {

                @Override
                public void run() {
                    // The order of the checks matters. A label containing "No" ends the screen
                    // before any of the camera labels are tested.
                    if (userActionString.contains("No") || userActionString.contains("That'd be all")) {
                        currentStatement = conversation.size() - 2;
                        getActivity().onBackPressed();
                    } else if (userActionString.contains("Retry")) {
                        getFaceDetails(mSelfieFilePath);
                    } else if (userActionString.contains("Yes") || userActionString.contains("Scan my face") || userActionString.contains("Do another one") || userActionString.contains("Retry")) {
                        Intent intent = new Intent(getContext(), CameraActivity.class);
                        intent.putExtra("startedForResult", true);
                        startActivityForResult(intent, REQUEST_GET_SELFIE_PHOTO);
                        userActionString = "";
                    } else {
                        // An empty or unmatched label falls through to this branch. This happens
                        // after the camera clears it, so each such run shows the next scripted
                        // line if one is left.
                        currentStatement++;
                        if (currentStatement < conversation.size()) {
                            mAdapter.addItem(conversation.get(currentStatement));
                            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                            // Only the four-line first-use script reaches index 3. There the chain
                            // stops and the buttons are shown with the labels from the layout.
                            if (currentStatement == 3 && conversation.size() > 3) {
                                mConversationHandler.removeCallbacks(this);
                                userAction1.setVisibility(View.VISIBLE);
                                userAction2.setVisibility(View.VISIBLE);
                            } else {
                                // The wait before the next line grows with the length of the
                                // current one, at 70 ms per character. For example, "Good Morning"
                                // has 12 characters, so the wait is 840 ms.
                                mConversationHandler.postDelayed(this, conversation.get(currentStatement).getConversationString().trim().length() * 70);
                                // For the three-line returning-user script this is true at index
                                // 2. The callback just posted is removed again, so the chain ends
                                // and the buttons get their returning-user labels.
                                if (currentStatement + 1 >= conversation.size()) {
                                    mConversationHandler.removeCallbacks(this);
                                    userAction1.setVisibility(View.VISIBLE);
                                    userAction2.setVisibility(View.VISIBLE);
                                    userAction1.setText("That'd be all");
                                    userAction2.setText("Scan my face");
                                }
                            }
                        }
                    }
                }
            };
            // Starts the script half a second after the view is first built.
            mConversationHandler.postDelayed(mConversationRunnable, 500);

        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host activity as the listener only if it implements Interface. Otherwise the
        // field stays null.
        if (context instanceof Interface) {
            mListener = (Interface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action1:
                userActionString = userAction1.getText().toString();
                // This label only records that the first visit is over. It does not add a chat
                // bubble, hide the buttons or start the Runnable.
                if (userActionString.equals("Recommend")) {
                    getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("firstUse", false).apply();
                } else {
                    // Adds the tapped label as the user's bubble. The Runnable then acts on that
                    // label one second later, and both buttons are hidden until something shows
                    // them again.
                    mAdapter.addItem(new Conversation(userActionString, Conversation.CONVERSATION_TYPE_USER));
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                    mConversationHandler.postDelayed(mConversationRunnable, 1000);
                    userAction1.setVisibility(View.GONE);
                    userAction2.setVisibility(View.GONE);
                }
                break;
            case R.id.action2:
                userActionString = userAction2.getText().toString();
                if (userActionString.equals("Choose a Hair Model")) {
                    getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("firstUse", false).apply();
                } else {
                    mAdapter.addItem(new Conversation(userActionString, Conversation.CONVERSATION_TYPE_USER));
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                    mConversationHandler.postDelayed(mConversationRunnable, 1000);
                    userAction1.setVisibility(View.GONE);
                    userAction2.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Maps the current local hour to a greeting: 0–11 gives morning, 12–15 gives afternoon, and
     * 16–23 gives evening.
     */
    private String getTimeMessage() {
        String timeMessage;
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        if (hourOfDay >= 0 && hourOfDay < 12) {
            timeMessage = "Good Morning";
        } else if (hourOfDay >= 12 && hourOfDay < 16) {
            timeMessage = "Good Afternoon";
        } else if (hourOfDay >= 16 && hourOfDay < 21) {
            timeMessage = "Good Evening";
        } else if (hourOfDay >= 21 && hourOfDay < 24) {
            timeMessage = "Good Evening";
        } else {
            timeMessage = "Hello";
        }
        return timeMessage;
    }

    public String getEmojiByUnicode(int unicode) {
        // Character.toChars returns a surrogate pair for these code points, so the resulting
        // String holds two chars.
        return new String(Character.toChars(unicode));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The "else" branch further down runs for any result that is not RESULT_OK, whatever the
        // request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GET_SELFIE_PHOTO:
                    // The camera returns the saved selfie's path in the "file_path_arg" extra. It
                    // is shown as an image bubble.
                    String selfieFilePath = data.getStringExtra("file_path_arg");
                    mAdapter.addItem(new Conversation(selfieFilePath, Conversation.CONVERSATION_TYPE_IMAGE));
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                    // userActionString was cleared before the camera opened. This posted run
                    // therefore takes the scripted-line branch, not one of the button branches.
                    mConversationHandler.postDelayed(mConversationRunnable, 1000);
                    mAdapter.addItem(new Conversation("Cool selfie, lets see...", Conversation.CONVERSATION_TYPE_DREA));
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                    mSelfieFilePath = selfieFilePath;
                    getFaceDetails(selfieFilePath);
                    break;
            }
        } else {
            // The camera was left without a selfie: the buttons come back with their last answers.
            userAction1.setVisibility(View.VISIBLE);
            userAction2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then uploads the selfie asynchronously.
     * The dialog is closed only in a callback. The value returned is whatever returnMessage held
     * before this call, because enqueue returns before either callback runs. Both callers ignore
     * it.
     */
    private String getFaceDetails(String selfieFilePath) {
        Log.e("DREA", "Getting Details!!!");
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setCancelable(false);
        dialog.setMessage("Scanning your pretty face, please hold on.");
        dialog.show();

        File selfieFile = new File(selfieFilePath);
        // The request has two parts: the image file, and the signed-in Firebase user's email as
        // plain text.
        RequestBody selfie = RequestBody.create(MediaType.parse("multipart/form-data"), selfieFile);
        RequestBody username = RequestBody.create(MediaType.parse("text/plain"), FirebaseAuth.getInstance().getCurrentUser().getEmail());
        BelviViaApiInterface mirrorApiInterface = BelviViaApiClient.getClient()
                .create(BelviViaApiInterface.class);
        Call<DreaScanResponse> call = mirrorApiInterface.dreaScanFace(selfie, username);
        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // update the views directly.
        call.enqueue(new Callback<DreaScanResponse>() {
            @Override
            public void onResponse(Call<DreaScanResponse> call, Response<DreaScanResponse> response) {
                // An answer that arrives after the fragment left its activity has nothing to show on.
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();
                if (response.isSuccessful()) {
                    Toast.makeText(getActivity(), "Swap successfully performed.", Toast.LENGTH_SHORT).show();
                    Log.e("DREA", " " + response.body());
                    Log.e("DREA", " " + response.message());
                    Log.e("DREA", " " + response.raw());

                    mAdapter.addItem(new Conversation("That's a pretty face you got, wish mine was as good. " + getEmojiByUnicode(cryEmojiUnicode), Conversation.CONVERSATION_TYPE_DREA));
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                    // The face shape and skin complexion from the parsed body are added as two
                    // separate Drea lines.
                    mAdapter.addItem(new Conversation("Your face shape is " + response.body().getFaceShape(), Conversation.CONVERSATION_TYPE_DREA));
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                    mAdapter.addItem(new Conversation("Complexion is " + response.body().getSkinComplexion(), Conversation.CONVERSATION_TYPE_DREA));
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                    // After a successful scan the buttons offer to close or scan again. "Do
                    // another one" reopens the camera through the Runnable.
                    returnMessage = "So... What next?";
                    userAction1.setVisibility(View.VISIBLE);
                    userAction2.setVisibility(View.VISIBLE);
                    userAction1.setText("That'd be all");
                    userAction2.setText("Do another one");
                } else {
                    Toast.makeText(getActivity(), "Failed to perform Swap\n Error: " + response.message(), Toast.LENGTH_SHORT).show();
                    Log.e("DREA", " " + response.body());
                    Log.e("DREA", " " + response.message());
                    Log.e("DREA", " " + response.raw());
                    Log.e("DREA", " Pretty => " + new GsonBuilder().setPrettyPrinting().create().toJson(response.body()));
                    // Retry re-sends mSelfieFilePath without opening the camera, through the
                    // Runnable branch that matches "Retry".
                    returnMessage = "Something went wrong.";
                    userAction1.setVisibility(View.VISIBLE);
                    userAction2.setVisibility(View.VISIBLE);
                    userAction1.setText("Retry");
                    userAction2.setText("Do another one");
                }
                // Both the success and the error response paths end by adding the returnMessage
                // they set above.
                mAdapter.addItem(new Conversation(returnMessage, Conversation.CONVERSATION_TYPE_DREA));
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
            }

            @Override
            public void onFailure(Call<DreaScanResponse> call, Throwable t) {
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();
                Toast.makeText(getActivity(), "Error uploading photo. Try again", Toast.LENGTH_LONG).show();
                Log.e("DREA", "onFailure " + t.getMessage());
                // A network failure or exception offers the same Retry and "Do another one"
                // choices as an error response.
                returnMessage = "An error occurred. Could be me, or your network connection. I'm pretty good at what I do, so check your connection. " + getEmojiByUnicode(winkEmojiUnicode);
                mAdapter.addItem(new Conversation(returnMessage, Conversation.CONVERSATION_TYPE_DREA));
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                userAction1.setVisibility(View.VISIBLE);
                userAction2.setVisibility(View.VISIBLE);
                userAction1.setText("Retry");
                userAction2.setText("Do another one");
            }
        });
        return returnMessage;
    }

    /**
     * An empty contract. onAttach stores the host activity only if it implements this interface.
     */
    interface Interface {

    }
}
