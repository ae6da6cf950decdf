package ai.belvivia.android.auth;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

/**
 * Checks usernames against the Users collection for a sign-up screen.
 */
public class AuthPresenter implements AuthContract.UserActionsListener {

    private AuthContract.AdditionalDetailsView mView;

    public AuthPresenter(AuthContract.AdditionalDetailsView view) {
        mView = view;
    }

    /**
     * The name is compared as given, so callers lowercase and trim it first. Progress is shown
     * until the query answers, then exactly one of onSuccess, onFailure or displayToast follows.
     */
    @Override
    public void checkUsernameAvailability(String username) {
        mView.displayProgress(true);
        FirebaseFirestore.getInstance()
                .collection("Users")
                .whereEqualTo("username", username)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        mView.displayProgress(false);
                        if (!task.isSuccessful()) {
                            mView.displayToast(task.getException().getMessage());
                        } else if (task.getResult().isEmpty()) {
                            mView.onSuccess();
                        } else {
                            mView.onFailure();
                        }
                    }
                });
    }
}
