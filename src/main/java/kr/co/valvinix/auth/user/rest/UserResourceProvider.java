/*
 * Plugs UserResource into the realm's REST endpoints, creating a fresh resource on each
 * getResource call so that each one authenticates its own token.
 */
package kr.co.valvinix.auth.user.rest;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

public class UserResourceProvider implements RealmResourceProvider {

    private final KeycloakSession session;

    UserResourceProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public Object getResource() {
        return new UserResource(session);
    }

    @Override
    public void close() {

    }

}
