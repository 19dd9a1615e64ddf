/*
 * Carries a complex code and a name as credential input for the temporary complex-admin check,
 * exposing the complex code as the credential id and the name as the challenge response. Its type
 * is ComplexAdminNameCredentialModel.TYPE, so the provider keyed on that type accepts it.
 */
package kr.co.valvinix.auth.residence.credentials;

import org.keycloak.credential.CredentialInput;

public class ComplexAdminNameCredentialInputModel implements CredentialInput  {
    private String complexCode;
    private String name;

    public ComplexAdminNameCredentialInputModel(String complexCode, String name) {
        this.complexCode = complexCode;
        this.name = name;
    }

    @Override
    public String getCredentialId() {
        // The credential id here is the complex code, not the id of a stored credential.
        return this.complexCode;
    }

    @Override
    public String getType() {
        return ComplexAdminNameCredentialModel.TYPE;
    }

    @Override
    public String getChallengeResponse() {
        return name;
    }

    public String getComplexCode() {
        return complexCode;
    }

    public String getName() {
        return name;
    }
}
