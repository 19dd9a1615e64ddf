/*
 * Factory type that TokenCodeServiceSpi registers; its implementations build the TokenCodeService
 * instances.
 */
package net.raltaza.keycloak.tokencode;

import org.keycloak.provider.ProviderFactory;

public interface TokenCodeServiceProviderFactory extends ProviderFactory<TokenCodeService> {
}
