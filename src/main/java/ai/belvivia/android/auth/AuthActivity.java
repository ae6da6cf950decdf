package ai.belvivia.android.auth;

import ai.belvivia.android.R;
import ai.belvivia.android.app.BelviVia;
import ai.belvivia.android.feed.FeedActivity;
import ai.belvivia.android.model.User;
import ai.belvivia.android.onboarding.OnboardingActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The launcher. Signs the user in, then opens the feed for a user whose magic profile exists, or
 * runs onboarding and the Drea welcome chat in R.id.container for a new one.
 */
public class AuthActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String DREA_WELCOME_FRAGMENT_TAG = "drea_welcome_fragment";
    /**
     * Matched in onActivityResult when onboarding returns.
     */
    private static final int REQUEST_ONBOARDING = 101;

    private View mForm;
    private EditText mEmailField;
    private EditText mPasswordField;
    private Button mSignInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        mForm = findViewById(R.id.auth_form);
        mEmailField = (EditText) findViewById(R.id.email);
        mPasswordField = (EditText) findViewById(R.id.password);
        mSignInButton = (Button) findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(this);

        // A signed-in user never sees the form.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            mForm.setVisibility(View.GONE);
            fetchUser();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_in_button:
                String email = mEmailField.getText().toString().trim();
                String password = mPasswordField.getText().toString();
                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(this, "Enter your email and password.", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Disabled so a second tap can't start another sign-in while this one runs.
                mSignInButton.setEnabled(false);
                FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    mForm.setVisibility(View.GONE);
                                    fetchUser();
                                } else {
                                    showFailure("Sign in failed: " + task.getException().getMessage());
                                }
                            }
                        });
                break;
        }
    }

    /**
     * Reads Users/<uid>. A finished profile is kept as the current user and the feed opens;
     * anything else is a new user, who goes through onboarding first.
     */
    private void fetchUser() {
        FirebaseFirestore.getInstance()
                .collection("Users")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (!task.isSuccessful()) {
                            showFailure("Could not load your profile: " + task.getException().getMessage());
                            return;
                        }
                        User user = task.getResult().exists() ? task.getResult().toObject(User.class) : null;
                        if (user != null && user.isMagicProfileCreated()) {
                            BelviVia.setCurrentUser(user);
                            startActivity(new Intent(AuthActivity.this, FeedActivity.class));
                            finish();
                        } else {
                            startActivityForResult(new Intent(AuthActivity.this, OnboardingActivity.class), REQUEST_ONBOARDING);
                        }
                    }
                });
    }

    /**
     * Onboarding may be skipped or left with Back; either way the welcome chat follows. The chat
     * saves the user and opens the feed itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ONBOARDING) {
            User user = new User();
            user.setId(FirebaseAuth.getInstance().getCurrentUser().getUid());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, DreaWelcomeFragment.newInstance(user), DREA_WELCOME_FRAGMENT_TAG)
                    .commit();
        }
    }

    private void showFailure(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        mForm.setVisibility(View.VISIBLE);
        mSignInButton.setEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy applies its fonts only if it wraps the base context before any view is
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
