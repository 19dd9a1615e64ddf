/*
 * Hands Keycloak a new TokenCodeJpaEntityProvider for each session. It holds no state, because
 * init, postInit and close do nothing.
 */
package net.raltaza.keycloak.tokencode.jpa;

import org.keycloak.Config;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;
import org.keycloak.connections.jpa.entityprovider.JpaEntityProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

public class TokenCodeJpaEntityProviderFactory implements JpaEntityProviderFactory {

    /**
     * Returned both by getId and by the provider's getFactoryId, so the two always report the same
     * name.
     */
    public static final String PROVIDER_ID = "token-code-entity-provider";

    @Override
    public JpaEntityProvider create(KeycloakSession session) {
        return new TokenCodeJpaEntityProvider();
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
