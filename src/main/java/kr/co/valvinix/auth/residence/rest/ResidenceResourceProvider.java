/*
 * Keycloak realm resource provider that builds a new ResidenceResource for its session on each
 * getResource call; close has nothing to release.
 */
package kr.co.valvinix.auth.residence.rest;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

public class ResidenceResourceProvider implements RealmResourceProvider {
    private final KeycloakSession session;

    ResidenceResourceProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public Object getResource() {
        return new ResidenceResource(session);
    }

    @Override
    public void close() {
    }
}
