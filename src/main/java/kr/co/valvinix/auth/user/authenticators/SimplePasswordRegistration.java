/*
 * Replaces the flow user's password with the value of the newPassword request parameter during a
 * direct grant flow, and records the attempt as a REGISTER event. authenticate first rejects a
 * blank value and then a missing user, before it touches any credential. It then deletes the
 * stored password, if there is one, and creates the new one through Keycloak's built-in password
 * credential provider, which getCredentialProvider looks up from the session. A failed creation
 * marks the session transaction rollback-only.
 */
package kr.co.valvinix.auth.user.authenticators;

import java.util.Optional;

import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.PasswordCredentialProvider;
import org.keycloak.credential.PasswordCredentialProviderFactory;
import org.keycloak.events.Details;
import org.keycloak.events.EventType;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.services.validation.Validation;

public class SimplePasswordRegistration extends BaseDirectGrantAuthenticator
{
	/**
	 * Passed to the base constructor and recorded as the IDENTITY_PROVIDER detail of every
	 * REGISTER event.
	 */
	public static final String PROVIDER_ID = "simple-password-register";
	
	//
    //	constructor
    //
	public SimplePasswordRegistration() 
	{
		super(PROVIDER_ID, "[Dozn] Simple password registration", "Register the six digit password supplied as a 'password' form parameter in direct grant request");
	}

    //
    //	logger
    //
	private static final Logger logger = Logger.getLogger(SimplePasswordRegistration.class);

	// //// ==================================================================================== ////
	// ////	KEYCLOAK Authenticator
	// //// ==================================================================================== ////
	@Override
	public void authenticate(AuthenticationFlowContext context) 
	{
        // direct grant event
		context.getEvent().event(EventType.REGISTER).detail(Details.IDENTITY_PROVIDER, PROVIDER_ID).detail(Details.CREDENTIAL_TYPE,  PasswordCredentialModel.TYPE);

		// password retrieve
        Optional<String> passwordValue = retrieve(context, "newPassword");
        // A value that retrieve does not return becomes null, which isBlank treats as blank, so
        // absent, empty and whitespace-only input all take the same error path.
        String inputPassword = passwordValue.orElse(null);
        if (Validation.isBlank(inputPassword)) 
        {
        	// EVENT
            context.getEvent().event(EventType.REGISTER_ERROR);
            invalidRequest(context, "Missing parameter: newPassword");
            return;
        }
        
        // user validate
		UserModel user = context.getUser();
		// This check comes after the parameter check, so a request that lacks both a user and a
		// password reports the missing parameter.
		if (user == null) 
		{
        	// EVENT
            context.getEvent().event(EventType.REGISTER_ERROR);
			invalidNotFoundUser(context);
			return;
		}

		// replace any existing password credential
		PasswordCredentialProvider credentialProvider = getCredentialProvider(context.getSession());
		// The old password is deleted before the new one is created, so the user never holds two
		// password credentials. If createCredential then fails, the deletion is rolled back.
		CredentialModel oldCredential = credentialProvider.getPassword(context.getRealm(), user);
        // getPassword gives null when the user has no password yet, as on a first registration,
        // and then only the creation step runs.
        if (oldCredential != null) 
        {
        	// delete password
            credentialProvider.deleteCredential(context.getRealm(), context.getUser(), oldCredential.getId());
			logger.info(String.format("Reset password credentialId: %s",oldCredential.getId()));
        }

        // The raw input is handed to the provider, which stores it in hashed form; false means no
        // new credential was written.
        boolean passwordSet = credentialProvider.createCredential(context.getRealm(), context.getUser(), inputPassword); 
        if (!passwordSet) 
        {
        	// EVENT
            context.getEvent().event(EventType.REGISTER_ERROR);
            invalidUserCredentials(context, user);
            // Without this, the deletion above would still commit and leave the user with no
            // password at all.
            context.getSession().getTransactionManager().setRollbackOnly();
            return;
        }
        logger.info(String.format("Set new password"));
        
        // Reached only after a new credential was created, so the flow moves to its next execution
        // with the password already replaced.
        context.success();
	}

	@Override
	public boolean requiresUser() 
	{
		// True makes Keycloak run this step only after an earlier execution has set the flow's
		// user, although authenticate still checks for null.
		return true;
	}
	
	public PasswordCredentialProvider getCredentialProvider(KeycloakSession session) 
	{
	    // Looks the provider up by the built-in password factory id; the cast holds because that
	    // factory yields a PasswordCredentialProvider.
	    return (PasswordCredentialProvider)session.getProvider(CredentialProvider.class, PasswordCredentialProviderFactory.PROVIDER_ID);
	}
	
    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() 
    {
    	// CONDITIONAL is not offered, so an admin can only make this step required, an alternative
    	// or disabled.
    	return new AuthenticationExecutionModel.Requirement[]{AuthenticationExecutionModel.Requirement.REQUIRED, AuthenticationExecutionModel.Requirement.ALTERNATIVE, AuthenticationExecutionModel.Requirement.DISABLED};
    }
}
