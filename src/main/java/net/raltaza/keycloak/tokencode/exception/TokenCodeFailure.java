package net.raltaza.keycloak.tokencode.exception;

/**
 * A failure of the token code service that callers put straight into an HTTP response.
 */
public abstract class TokenCodeFailure extends Exception {

    private final int statusCode;
    private final String errorMessage;

    protected TokenCodeFailure(int statusCode, String error, String errorMessage) {
        super(String.format("%s %s: %s", statusCode, error, errorMessage));
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
