/*
 * Stand-in for Google sign-in, the credential provider behind Android's Credential Manager (a device
 * service Robolectric lacks). A Robolectric shadow of android.credentials.CredentialManager: a request
 * with a Google ID token option is answered with a GoogleIdTokenCredential for the phone's test account,
 * whose ID token is an unsigned JWT naming the account (issuer, subject, audience, email, name).
 * Registered for the tests and the start command in src/test/resources/robolectric.properties.
 */
package stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class GoogleSignInStandIn {
    /** The Google account on the phone; null when the phone has none. */
    public static volatile String email = "test.user@example.com";
    public static volatile String name = "Test User";
    /** True while the user closes the account chooser instead of picking the account. */
    public static volatile boolean cancel = false;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String audience = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                audience = option.getCredentialRetrievalData()
                        .getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID");
            }
        }
        String account = email;
        if (cancel) {
            executor.execute(() -> callback.onError(
                    new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "account chooser closed")));
        } else if (audience == null || account == null) {
            executor.execute(() -> callback.onError(
                    new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account")));
        } else {
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(account).setDisplayName(name).setIdToken(idToken(account, name, audience)).build();
            executor.execute(() -> callback.onResult(
                    new GetCredentialResponse(new Credential(credential.getType(), credential.getData()))));
        }
    }

    private static String idToken(String email, String name, String audience) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("sub", Integer.toHexString(email.hashCode())).put("aud", audience)
                    .put("email", email).put("name", name).put("iat", now).put("exp", now + 3600);
            return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
