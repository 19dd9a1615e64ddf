/*
 * Lets a direct grant flow continue only when the request also carries an active bearer token
 * issued to the same user the flow has identified. After that match, authenticate can require a
 * named claim in the token. It can also copy the data of the user's stored credential of a
 * configured type into a user session note named after that type. The claim name, credential type
 * and required flag come from the execution's authenticator config, and getConfigProperties
 * defines the console fields for them. A token mismatch ends as a not-found user session, while a
 * failed claim or credential check ends as invalid user credentials.
 */
package kr.co.valvinix.auth.user.authenticators;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.credential.CredentialModel;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.validation.Validation;
import org.keycloak.sessions.AuthenticationSessionModel;

public class UserCredentialValidation extends BaseDirectGrantAuthenticator
{
    public static final String PROVIDER_ID = "user-credential";
    
    public static final String CONF_TOKEN_CLAIM_NAME = "token_claim_name";
	public static final String CONF_CREDENTIAL_TYPE = "credential_type";
	/**
	 * Read with Boolean.parseBoolean, so a missing value or anything other than "true" in any
	 * letter case counts as false.
	 */
	public static final String CONF_CREDENTIAL_REQUIRED = "credential_required";
	public static final String CONF_TOKEN_CLAIM_JSON_TYPE = "token_claim_json_type";
	public static final String CONF_CREDENTIAL_DATA_ID = "credential_data_id";
	
	//
    //	constructor
    //
    public UserCredentialValidation()
    {
        super(PROVIDER_ID, "[Dozn] User Credential Validation", "Validates user credential with token claim");
    }

    //
    //	logger
    //
	private static final Logger logger = Logger.getLogger(UserCredentialValidation.class);

	// //// ==================================================================================== ////
	// ////	KEYCLOAK Authenticator
	// //// ==================================================================================== ////
	@Override
	public void authenticate(AuthenticationFlowContext context) 
	{
		// BearerTokenAuthenticator reads the bearer token from the current request's Authorization
		// header and gives null when there is no token or it fails verification.
		AuthenticationManager.AuthResult authResult = new AppAuthManager.BearerTokenAuthenticator(context.getSession()).authenticate();
		// A missing or inactive token, or a token of another user than the flow's, skips every
		// check and ends as a not-found user session, not a credential error.
		if (authResult != null && authResult.getToken().isActive() && authResult.getUser().getId().equals(context.getUser().getId())) 
		{
			// config resolve
            Map<String, String> config = context.getAuthenticatorConfig().getConfig();
            // Either value may be empty to skip its check; with both empty, any matching token
            // goes straight to success.
            String tokenClaimName = config.get(CONF_TOKEN_CLAIM_NAME); 
            String credentialType = config.get(CONF_CREDENTIAL_TYPE);
            
            //The claims check token
            if (!Validation.isEmpty(tokenClaimName))
            {
            	// Only the presence of the key is checked; its value is never inspected.
            	Map<String, Object> claims = authResult.getToken().getOtherClaims();
            	
            	if (claims == null || !claims.containsKey(tokenClaimName)) 
            	{
            		logger.info(String.format("No token claim %s", tokenClaimName));
            		invalidUserCredentials(context, context.getUser(), "No token claim");
            		return;
            	}
            }
			
            // Credential check
            if (!Validation.isEmpty(credentialType)) 
            {
				// findFirst takes the data of one stored credential of that type; when the user
				// has several, the stream order decides which one.
				Optional<String> credentialDataOptional = context.getUser().credentialManager().getStoredCredentialsByTypeStream(credentialType).map(CredentialModel::getCredentialData).findFirst();
                // With the required flag off, a user who lacks the credential still succeeds, just
                // without a session note.
                if (!credentialDataOptional.isPresent() && Boolean.parseBoolean(config.get(CONF_CREDENTIAL_REQUIRED)))
                {
            		logger.info(String.format("No user credential %s", credentialType));
            		invalidUserCredentials(context, context.getUser(), "No user credential");
            		return;
                }
                
                AuthenticationSessionModel authSession = context.getAuthenticationSession();
                // The note is keyed by the credential type, so type pin stores its credential data
                // under note pin. Keycloak copies user session notes from the authentication
                // session into the user session that the flow creates.
                credentialDataOptional.ifPresent(credentialData -> authSession.setUserSessionNote(credentialType, credentialData));
            }

			// success
            context.success();		
            return;
		}
		// Reached for a null result, an inactive token or another user's token.
		invalidNotFoundUserSession(context);
	}

	@Override
	public boolean requiresUser() 
	{
		// Needed because the token's user id is compared with context.getUser(), which would
		// otherwise be null.
		return true;
	}
	
	@Override
	public boolean isConfigurable() 
	{
		return true;
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() 
	{
		ProviderConfigProperty tokenClaimName = new ProviderConfigProperty();
		tokenClaimName.setType("String");
		tokenClaimName.setName(CONF_TOKEN_CLAIM_NAME);
		tokenClaimName.setLabel("Token claim name");

		ProviderConfigProperty credentialType = new ProviderConfigProperty();
		credentialType.setType("String");
		credentialType.setName(CONF_CREDENTIAL_TYPE);
		credentialType.setLabel("Credential type");

		ProviderConfigProperty credentialRequired = new ProviderConfigProperty();
		credentialRequired.setType("boolean");
		credentialRequired.setName(CONF_CREDENTIAL_REQUIRED);
		credentialRequired.setLabel("Credential required");

		// credential_required is typed boolean, so the console stores "true" or "false", which
		// parseBoolean reads in authenticate.
		return Arrays.asList(tokenClaimName, credentialType, credentialRequired);
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() 
    {
    	return new AuthenticationExecutionModel.Requirement[]{AuthenticationExecutionModel.Requirement.REQUIRED, AuthenticationExecutionModel.Requirement.ALTERNATIVE, AuthenticationExecutionModel.Requirement.DISABLED};
    }
}
