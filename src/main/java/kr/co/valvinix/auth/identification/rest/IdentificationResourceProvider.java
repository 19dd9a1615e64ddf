/*
 * Realm resource provider that exposes IdentificationResource, creating a new instance bound to
 * the stored session on every getResource call; close holds nothing to release.
 */
package kr.co.valvinix.auth.identification.rest;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

public class IdentificationResourceProvider implements RealmResourceProvider {
    private final KeycloakSession session;

    IdentificationResourceProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public Object getResource() {
        return new IdentificationResource(session);
    }

    @Override
    public void close() {
    }
}
