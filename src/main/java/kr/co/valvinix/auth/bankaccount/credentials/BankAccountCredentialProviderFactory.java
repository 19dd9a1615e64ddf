/*
 * Registers the bank-account credential provider under bank-account-cred, the id the ARS
 * authenticator looks up, creating a new provider bound to each session that asks for it.
 */
package kr.co.valvinix.auth.bankaccount.credentials;

import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialProviderFactory;
import org.keycloak.models.KeycloakSession;

public class BankAccountCredentialProviderFactory implements CredentialProviderFactory<BankAccountCredentialProvider> {
  public static final String PROVIDER_ID = "bank-account-cred";

  @Override
  public String getId() {
    return PROVIDER_ID;
  }

  @Override
  public CredentialProvider create(KeycloakSession session) {
    return new BankAccountCredentialProvider(session);
  }
}
