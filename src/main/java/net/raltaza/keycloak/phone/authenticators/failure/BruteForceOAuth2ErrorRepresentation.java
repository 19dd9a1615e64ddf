package net.raltaza.keycloak.phone.authenticators.failure;

import lombok.Getter;
import lombok.Setter;

import org.keycloak.representations.idm.OAuth2ErrorRepresentation;

/**
 * OAuth2 error answer that also carries the user's grant failures.
 */
@Getter
@Setter
public class BruteForceOAuth2ErrorRepresentation extends OAuth2ErrorRepresentation {
    private UserGrantFailureRepresentation userGrantFailure;
}
