/*
 * Declares the "token-code-service" SPI to Keycloak, pairing the TokenCodeService provider type
 * with TokenCodeServiceProviderFactory as its factory type. Keycloak uses this pairing to find
 * deployed factories for the SPI. isInternal returns false, so the SPI is treated as public rather
 * than internal.
 */
package net.raltaza.keycloak.tokencode;

import org.keycloak.provider.Provider;
import org.keycloak.provider.ProviderFactory;
import org.keycloak.provider.Spi;

public class TokenCodeServiceSpi implements Spi {

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public String getName() {
        return "token-code-service";
    }

    @Override
    public Class<? extends Provider> getProviderClass() {
        return TokenCodeService.class;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Class<? extends ProviderFactory> getProviderFactoryClass() {
        return TokenCodeServiceProviderFactory.class;
    }
}
