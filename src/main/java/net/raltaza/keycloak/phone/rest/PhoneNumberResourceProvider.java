/*
 * Supplies Keycloak with the phone-number REST resource for a realm. Each getResource call creates
 * a new PhoneNumberResource bound to the current session, and close releases nothing.
 */
package net.raltaza.keycloak.phone.rest;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

/**
 * RealmResourceProvider: implement a custom REST endpoint for Keycloak
 */
public class PhoneNumberResourceProvider implements RealmResourceProvider {

    private final KeycloakSession session;

    PhoneNumberResourceProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public Object getResource() {
        return new PhoneNumberResource(session); 
    }

    @Override
    public void close() {
    }
}
