/*
 * Keycloak provider factory for the token code service: each create call builds a new
 * TokenCodeServiceImpl bound to the session passed in. Init, postInit and close do nothing, so the
 * factory keeps no state between sessions.
 */
package net.raltaza.keycloak.tokencode.impl;

import net.raltaza.keycloak.tokencode.TokenCodeService;
import net.raltaza.keycloak.tokencode.TokenCodeServiceProviderFactory;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

public class TokenCodeServiceProviderFactoryImpl implements TokenCodeServiceProviderFactory {

    /**
     * Id returned by getId, under which Keycloak registers this implementation.
     */
    public static final String PROVIDER_ID = "default";

    @Override
    public TokenCodeService create(KeycloakSession session) {
        return new TokenCodeServiceImpl(session);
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
