/*
 * Collects a username and gender on one form and hands the user to the host once the username is
 * free. The proceed click writes gender and the lowercased, trimmed username onto mUser, then asks
 * for an availability check. This fragment is the view for that check: displayProgress locks the
 * form while the check runs, and onSuccess or onFailure report the outcome. onSuccess passes mUser
 * to the host activity through Interface, which onAttach takes from the context. onFailure keeps
 * the user on the form with an error.
 */
package ai.belvivia.android.auth;

import ai.belvivia.android.R;
import ai.belvivia.android.model.User;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

public class UserAdditionalDetailsFragment extends Fragment implements AuthContract.AdditionalDetailsView {

    /**
     * Implemented by the host activity; onProceed receives the user after its username is reported
     * free.
     */
    interface Interface {
        void onProceed(User user);
    }

    private Interface mListener;
    private User mUser;

    private AuthContract.UserActionsListener mActionsListener;

    private TextInputLayout mUsernameInputLayout;
    private EditText mUsernameField;
    private ProgressBar mProgressBar;
    private RadioGroup mGenderGroup;
    private Button mProceedButton;

    /**
     * The user must be non-null, because the proceed click writes gender and username onto it. It
     * is kept in the arguments, so a fragment the system recreates still has it.
     */
    public static UserAdditionalDetailsFragment newInstance(User user) {
        UserAdditionalDetailsFragment additionalDetailsFragment = new UserAdditionalDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        additionalDetailsFragment.setArguments(args);
        return additionalDetailsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = getArguments().getParcelable("user");
        mActionsListener = new AuthPresenter(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_additional_details, container, false);

        mUsernameInputLayout = view.findViewById(R.id.username_wrapper);
        mUsernameField = view.findViewById(R.id.username_field);
        mUsernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Proceed is enabled only while the field holds at least one character.
                if (charSequence.length() > 0) {
                    mProceedButton.setEnabled(true);
                } else {
                    mProceedButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mProgressBar = view.findViewById(R.id.progress_bar);
        mGenderGroup = view.findViewById(R.id.gender);
        mProceedButton = view.findViewById(R.id.proceed_button);
        mProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Female is the fallback when no gender button is checked.
                String gender = "female";
                switch (mGenderGroup.getCheckedRadioButtonId()) {
                    case R.id.female:
                        gender = "female";
                        break;
                    case R.id.male:
                        gender = "male";
                        break;
                }
                mUser.setGender(gender);
                // The username is set before the check. After a failure, mUser still holds the
                // rejected name until the next click overwrites it.
                mUser.setUsername(mUsernameField.getText().toString().trim().toLowerCase());
                mActionsListener.checkUsernameAvailability(mUsernameField.getText().toString().trim().toLowerCase());
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Interface; otherwise this cast throws ClassCastException on
        // attach.
        mListener = (Interface) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void displayToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void displayProgress(boolean isDisplay) {
        // While the check runs, the field, gender group and button are disabled so nothing
        // changes, and any earlier error is cleared; hiding the progress enables all three again.
        if (isDisplay) {
            mProgressBar.setVisibility(View.VISIBLE);
            mUsernameInputLayout.setErrorEnabled(false);

            mProceedButton.setEnabled(false);
            mUsernameField.setEnabled(false);
            mGenderGroup.setEnabled(false);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);

            mProceedButton.setEnabled(true);
            mUsernameField.setEnabled(true);
            mGenderGroup.setEnabled(true);
        }
    }

    @Override
    public void onSuccess() {
        // Hands over the user with gender and username already set. A check that answers after
        // detach has no host to hand it to.
        if (mListener != null) {
            mListener.onProceed(mUser);
        }
    }

    @Override
    public void onFailure() {
        // The error stays on the field until displayProgress(true) turns error display off again.
        mUsernameInputLayout.setErrorEnabled(true);
        mUsernameInputLayout.setError("Username already taken. Please try another.");
    }
}
