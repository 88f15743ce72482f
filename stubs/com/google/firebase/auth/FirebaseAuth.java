// Stand-in for Firebase Authentication, which is not served here (README): signs in only the one
// account given by the system property firebase.auth.account ("email:password"), and completes
// the sign-in Task on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {

    public static final String ACCOUNT_PROPERTY = "firebase.auth.account";

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String account = System.getProperty(ACCOUNT_PROPERTY);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account != null && account.equals(email + ":" + password)) {
                FirebaseUser user = new FirebaseUser(email);
                currentUser = user;
                source.setResult(() -> user);
            } else {
                source.setException(new FirebaseAuthException("The email address or the password is wrong."));
            }
        });
        return source.getTask();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
