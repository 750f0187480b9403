/*
 * Stand-in for the Facebook and Google+ sign-in services (their SDKs are not served here). It asks
 * nothing and talks to no one: every sign-in succeeds as a local test identity and hands back a
 * token, so the app's own social login code (SocialLoginActivity and the /api/1.0/social/* requests
 * to the replacement server) runs as it would after a real sign-in.
 */
package signin;

import android.os.Handler;
import android.os.Looper;

public class SocialSignIn {

    public static final String FACEBOOK = "facebook";
    public static final String GOOGLE_PLUS = "google";

    /** The local test identity every sign-in returns; a test may set another before signing in. */
    public static String testId = "1000001";
    public static String testEmail = "social.tester@example.com";
    public static String testName = "Social Tester";

    /** The signed-in account as the service hands it back. */
    public static class Account {
        public final String provider;
        public final String id;
        /** Stable for one provider and identity: "standin-<provider>-<id>". */
        public final String token;
        public final String email;
        public final String name;

        Account(String provider, String id, String email, String name) {
            this.provider = provider;
            this.id = id;
            this.token = "standin-" + provider + "-" + id;
            this.email = email;
            this.name = name;
        }
    }

    public interface Callback {
        void onSignedIn(Account account);
    }

    /**
     * Signs in through the given provider. As with the real services, the answer comes later, on
     * the main thread.
     */
    public static void signIn(String provider, final Callback callback) {
        final Account account = new Account(provider, testId, testEmail, testName);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onSignedIn(account);
            }
        });
    }
}
