package net.raltaza.keycloak.tokencode.delegation;

import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;
import net.raltaza.keycloak.tokencode.jpa.representations.TokenCodeRepresentation;

/**
 * Decides through an outside API whether a code is valid for the stored token code.
 */
public interface ValidatingDelegator {
    boolean onValidating(TokenCodeRepresentation tokenCode, String code) throws ValidatingFailure;
}
