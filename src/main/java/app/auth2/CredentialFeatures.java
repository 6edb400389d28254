/*
 * Declares two shared static constants, each built from 1L and a feature-name string; one name
 * adds a per-credential variant.
 */
package app.auth2;

import d6.c_2;

public abstract class CredentialFeatures {
    public static final c_2 userVerifyingAuthenticatorForCredential =
            new c_2(
                    1L,
                    "is_user_verifying_platform_authenticator_available_for_credential");
    public static final c_2 userVerifyingAuthenticator =
            new c_2(1L, "is_user_verifying_platform_authenticator_available");
}
