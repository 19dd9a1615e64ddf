/*
 * Request parameter names for the current and new password.
 */
package kr.co.valvinix.auth.user.authenticators;

public interface PasswordFormKeys {

    String FORM_PASSWORD = "password";

    String FORM_NEW_PASSWORD = "newPassword";
}
