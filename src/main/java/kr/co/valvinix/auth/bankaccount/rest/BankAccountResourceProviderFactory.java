/*
 * Registers a realm REST resource under the id "bank-account". Keycloak calls init once with this
 * provider's config scope. After that, create builds a new BankAccountResourceProvider for each
 * session and hands it the saved scope, so every provider sees the same configuration.
 */
package kr.co.valvinix.auth.bankaccount.rest;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class BankAccountResourceProviderFactory implements RealmResourceProviderFactory {

    public static final String PROVIDER_ID = "bank-account";

    /**
     * Set once by init and shared by every provider that create builds afterwards; nothing here
     * changes it later.
     */
    private Config.Scope config;

    @Override
    public RealmResourceProvider create(KeycloakSession session) {
        return new BankAccountResourceProvider(session, config);
    }

    @Override
    public void init(Config.Scope config) {
        this.config = config;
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
