package ai.belvivia.android.auth;

/**
 * Ties the sign-up screens to AuthPresenter: the screen asks through UserActionsListener and hears
 * back through AdditionalDetailsView.
 */
public interface AuthContract {

    interface AdditionalDetailsView {
        void displayToast(String message);

        void displayProgress(boolean isDisplay);

        /**
         * The username is free to take.
         */
        void onSuccess();

        /**
         * Another user already has the username.
         */
        void onFailure();
    }

    interface UserActionsListener {
        void checkUsernameAvailability(String username);
    }
}
