package app.signin

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption

/** The account server's OAuth client id: Google issues the ID token for this audience. */
const val SERVER_CLIENT_ID = "fluent-account-server.apps.googleusercontent.com"

/** The "Sign in with Google" button's request to Credential Manager. */
fun GoogleSignInOption(): GetSignInWithGoogleOption = GetSignInWithGoogleOption.Builder(SERVER_CLIENT_ID).build()
