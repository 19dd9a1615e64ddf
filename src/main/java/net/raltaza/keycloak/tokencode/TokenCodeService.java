package net.raltaza.keycloak.tokencode;

import net.raltaza.keycloak.tokencode.delegation.SendingDelegator;
import net.raltaza.keycloak.tokencode.delegation.ValidatingDelegator;
import net.raltaza.keycloak.tokencode.exception.SendingFailure;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;
import net.raltaza.keycloak.tokencode.jpa.representations.TokenCodeRepresentation;
import net.raltaza.keycloak.tokencode.relay.MediaType;
import net.raltaza.keycloak.tokencode.relay.Message;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.provider.Provider;

/**
 * Sends token codes or messages to an address and checks the codes, one instance per Keycloak
 * session.
 */
public interface TokenCodeService extends Provider {

    /**
     * Told when a valid code is confirmed for a user.
     */
    interface OnUserConfirmedListener {
        void onUserConfirmed(KeycloakSession session, TokenCodeRepresentation tokenCode, UserModel user);
    }

    void setOnUserConfirmedListener(OnUserConfirmedListener listener);

    /**
     * Stores a new code for the uri and hands the message, its "$tokenCode" filled, to the relay.
     * Returns the seconds to expiry.
     */
    int sendCode(String uri, String toAddress, TokenCodeType type, MediaType mediaType, String credentialType, String credentialData, Message message) throws SendingFailure;

    int sendCode(String uri, String toAddress, TokenCodeType type, MediaType mediaType, String credentialType, String credentialData, Message message, int expiresIn) throws SendingFailure;

    /**
     * Sends the code by SMS with a plain default message.
     */
    int sendCode(String uri, String toAddress, TokenCodeType type, String credentialType, String credentialData) throws SendingFailure;

    /**
     * The delegator sends the code in place of the relay.
     */
    int sendCode(String uri, TokenCodeType type, String credentialType, String credentialData, SendingDelegator delegator) throws SendingFailure;

    boolean sendMessage(String toAddress, MediaType mediaType, Message message) throws SendingFailure;

    boolean validateCode(String uri, String code, TokenCodeType type, String credentialType, String secretData, UserModel user) throws ValidatingFailure;

    /**
     * The delegator decides whether the code is valid.
     */
    boolean validateCode(String uri, String code, TokenCodeType type, String credentialType, String secretData, UserModel user, ValidatingDelegator delegator) throws ValidatingFailure;
}
