package net.raltaza.keycloak.tokencode.exception;

/**
 * A code or message that could not be sent. The no-argument form carries 500.
 */
public class SendingFailure extends TokenCodeFailure {

    public SendingFailure() {
        this(500, "sending_failure", "Sending failed");
    }

    public SendingFailure(int statusCode, String error, String errorMessage) {
        super(statusCode, error, errorMessage);
    }
}
