/*
 * Keycloak credential provider factory registered under PROVIDER_ID that builds a new
 * PhoneIdentificationCredentialProvider for each session it is given.
 */
package kr.co.valvinix.auth.identification.credentials;

import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialProviderFactory;
import org.keycloak.models.KeycloakSession;

public class PhoneIdentificationCredentialProviderFactory implements CredentialProviderFactory<PhoneIdentificationCredentialProvider> {

  public static final String PROVIDER_ID = "phone-identification-cred";

  @Override
  public String getId() {
    return PROVIDER_ID;
  }

  @Override
  public CredentialProvider create(KeycloakSession session) {
    return new PhoneIdentificationCredentialProvider(session);
  }
}
