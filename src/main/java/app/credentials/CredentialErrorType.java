/*
 * Failure carrying a message plus a credential-creation error type; the int constructor maps kind
 * 5 to TYPE_UNKNOWN and any other kind to TYPE_USER_CANCELED.
 */
package app.credentials;

import failures.SuspendFailure;

public final class CredentialErrorType extends SuspendFailure {
   public CredentialErrorType(String message, int kind) {
      super(message, kind == 5 ? "android.credentials.CreateCredentialException.TYPE_UNKNOWN" : "android.credentials.CreateCredentialException.TYPE_USER_CANCELED");
   }

   public CredentialErrorType(CharSequence message, String type) {
      super(message, type);
   }
}
