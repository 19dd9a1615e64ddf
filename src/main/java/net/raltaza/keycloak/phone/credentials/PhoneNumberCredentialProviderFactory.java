/*
 * Factory Keycloak finds under the id "phone-number-cred". It builds a
 * PhoneNumberCredentialProvider for each session it is asked about.
 */
package net.raltaza.keycloak.phone.credentials;

import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialProviderFactory;
import org.keycloak.models.KeycloakSession;

public class PhoneNumberCredentialProviderFactory implements CredentialProviderFactory<PhoneNumberCredentialProvider> {

  public static final String PROVIDER_ID = "phone-number-cred";

  @Override
  public String getId() {
    return PROVIDER_ID;
  }

  @Override
  public CredentialProvider create(KeycloakSession session) {
    // A new provider per call, tied to the session passed in.
    return new PhoneNumberCredentialProvider(session);
  }
}
