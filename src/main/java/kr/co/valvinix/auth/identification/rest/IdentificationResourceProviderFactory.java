/*
 * Registers a realm REST resource under the id "identification". The resource needs no
 * configuration, so init, postInit and close do nothing, and create builds a new
 * IdentificationResourceProvider around each session it is given.
 */
package kr.co.valvinix.auth.identification.rest;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class IdentificationResourceProviderFactory implements RealmResourceProviderFactory {

    public static final String PROVIDER_ID = "identification";

    @Override
    public RealmResourceProvider create(KeycloakSession session) {
        // A new provider per call, built with the session passed in, so no provider outlives or
        // shares another session.
        return new IdentificationResourceProvider(session);
    }

    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }
}
