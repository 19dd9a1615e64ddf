/*
 * Credential provider for the bank-account type. The StoredCredentialProvider base stores, counts
 * and deletes credentials under BankAccountCredentialModel.TYPE, and this class only rebuilds each
 * stored CredentialModel as a BankAccountCredentialModel.
 */
package kr.co.valvinix.auth.bankaccount.credentials;

import net.raltaza.keycloak.phone.credentials.StoredCredentialProvider;

import org.keycloak.credential.CredentialModel;
import org.keycloak.models.KeycloakSession;

public class BankAccountCredentialProvider extends StoredCredentialProvider<BankAccountCredentialModel> {

    public BankAccountCredentialProvider(KeycloakSession session) {
        super(session, BankAccountCredentialModel.TYPE);
    }

    @Override
    public BankAccountCredentialModel getCredentialFromModel(CredentialModel credentialModel) {
        return BankAccountCredentialModel.createFromModel(credentialModel);
    }
}
