package net.raltaza.keycloak.tokencode.delegation;

import net.raltaza.keycloak.tokencode.exception.SendingFailure;
import net.raltaza.keycloak.tokencode.jpa.representations.TokenCodeRepresentation;
import net.raltaza.keycloak.tokencode.relay.Message;

/**
 * Sends a token code through an outside API in place of the message relay. Credential data it
 * sets on the representation is stored with the code.
 */
public interface SendingDelegator {
    boolean onSending(TokenCodeRepresentation tokenCode, Message message) throws SendingFailure;
}
