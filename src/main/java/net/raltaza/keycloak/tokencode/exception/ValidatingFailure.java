package net.raltaza.keycloak.tokencode.exception;

/**
 * A code that could not be checked. Callers answer with its status code and message, so
 * the no-argument form carries 500.
 */
public class ValidatingFailure extends Exception {

    private final int statusCode;
    private final String error;
    private final String errorMessage;

    public ValidatingFailure() {
        this(500, "validating_failure", "Validating failed");
    }

    public ValidatingFailure(int statusCode, String error, String errorMessage) {
        super(String.format("%s %s: %s", statusCode, error, errorMessage));
        this.statusCode = statusCode;
        this.error = error;
        this.errorMessage = errorMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
