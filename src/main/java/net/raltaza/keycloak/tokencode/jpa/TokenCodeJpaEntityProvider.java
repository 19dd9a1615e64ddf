/*
 * Registers the token code JPA entity with Keycloak's JPA layer and points it to the Liquibase
 * changelog that creates its table.
 */
package net.raltaza.keycloak.tokencode.jpa;

import java.util.Collections;
import java.util.List;

import net.raltaza.keycloak.tokencode.jpa.entities.TokenCodeEntity;

import org.keycloak.connections.jpa.entityprovider.JpaEntityProvider;

public class TokenCodeJpaEntityProvider implements JpaEntityProvider {

    @Override
    public List<Class<?>> getEntities() {
        return Collections.singletonList(TokenCodeEntity.class);
    }

    @Override
    public String getChangelogLocation() {
        // Resolved as a classpath resource, so the changelog must be packaged under META-INF.
        return "META-INF/token-code-changelog.xml";
    }

    @Override
    public String getFactoryId() {
        return TokenCodeJpaEntityProviderFactory.PROVIDER_ID;
    }

    @Override
    public void close() {
    }
}
