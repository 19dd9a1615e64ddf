package net.raltaza.keycloak.tokencode.exception;

/**
 * A code that could not be checked, or no code to check. The no-argument form carries 500.
 */
public class ValidatingFailure extends TokenCodeFailure {

    public ValidatingFailure() {
        this(500, "validating_failure", "Validating failed");
    }

    public ValidatingFailure(int statusCode, String error, String errorMessage) {
        super(statusCode, error, errorMessage);
    }
}
