/*
 * Checks a password sent in a direct grant request against the stored password of a user
 * identified earlier in the flow, and records the attempt as a LOGIN event. authenticate first
 * requires the user to have a verified phone number. It records that number as the event username
 * and as the ATTEMPTED_USERNAME auth note, then reads the password parameter and validates it
 * through the user's credential manager. Each failure marks the event LOGIN_ERROR and returns
 * without calling success. As a CredentialValidator, the class also reports through configuredFor
 * whether the user holds a credential of the password provider's type.
 */
package kr.co.valvinix.auth.user.authenticators;

import java.util.Optional;

import kr.co.valvinix.auth.identification.authenticators.PhoneIdentificationOtpValidation;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;
import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.CredentialValidator;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.PasswordCredentialProvider;
import org.keycloak.credential.PasswordCredentialProviderFactory;
import org.keycloak.events.Details;
import org.keycloak.events.EventType;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.services.validation.Validation;

public class SimplePasswordValidation extends BaseDirectGrantAuthenticator implements CredentialValidator<PasswordCredentialProvider> {
	
	public static final String PROVIDER_ID = "simple-password-validation";

	//
    //	constructor
    //
	public SimplePasswordValidation() 
	{
		super(PROVIDER_ID, "[Dozn] Simple password validation", "Validates the six digit password supplied as a 'password' form parameter in direct grant request");
	}

    //
    //	logger
    //
	private static final Logger logger = Logger.getLogger(PhoneIdentificationOtpValidation.class);

	// //// ==================================================================================== ////
	// ////	KEYCLOAK Authenticator
	// //// ==================================================================================== ////
	@Override
    public void authenticate(AuthenticationFlowContext context) 
	{
        // direct grant event
		context.getEvent().event(EventType.LOGIN).detail(Details.CREDENTIAL_TYPE, PasswordCredentialModel.TYPE).detail(Details.IDENTITY_PROVIDER, PROVIDER_ID);

		// user validate
		UserModel user = context.getUser();
		
		// userPhoneNumber retrieve
		String phoneNumberAsUsername = UserPhoneNumberAttributes.getVerifiedPhoneNumber(user);
		logger.info(String.format("Residence OTP authenticate phoneNumber %s username %s",phoneNumberAsUsername, user.getUsername()));
		// A user without a verified phone number is rejected here before the password is read, so
		// the request fails even when the password is correct.
		if (Validation.isBlank(phoneNumberAsUsername)) 
		{
        	// EVENT
            context.getEvent().event(EventType.LOGIN_ERROR);
            invalidRequest(context, "Invalid parameter: phoneNumber");
            return;
        }
		
		// username setting	
		context.getEvent().detail(Details.USERNAME, phoneNumberAsUsername);
		// Keycloak's own username forms use this note key for the login name being attempted; here
		// it holds the phone number rather than the account username.
		context.getAuthenticationSession().setAuthNote("ATTEMPTED_USERNAME", phoneNumberAsUsername);
    
        // password retrieve
        Optional<String> password = retrieve(context, "password");
        String passwordSet = password.orElse(null);
        // Absent, empty and whitespace-only passwords all land here with the same error.
        if (Validation.isBlank(passwordSet)) 
        {
        	// EVENT
            context.getEvent().event(EventType.LOGIN_ERROR);
            invalidRequest(context, "Missing parameter: password");
            return;
        }

		// UserCredentialModel.password wraps the raw input, and isValid compares it with the
		// user's stored hashed password.
		boolean valid = context.getUser().credentialManager().isValid(UserCredentialModel.password(passwordSet));
        if (!valid) 
        {
        	logger.info(String.format("Password registration is not valid"));
            
            // EVENT
            context.getEvent().event(EventType.LOGIN_ERROR);
            invalidUserCredentials(context, context.getUser());
            return;
        }
		
        context.success();
	}

	@Override
	public boolean requiresUser() 
	{
		return true;
	}
	
    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() 
    {
    	return new AuthenticationExecutionModel.Requirement[]{AuthenticationExecutionModel.Requirement.REQUIRED, AuthenticationExecutionModel.Requirement.ALTERNATIVE, AuthenticationExecutionModel.Requirement.DISABLED};
    }

	@Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) 
	{
        // True only when the user has a stored credential of the password provider's type, so a
        // user who never set a password gives false.
        return user.credentialManager().isConfiguredFor(getCredentialProvider(session).getType());
    }

	@Override
    public PasswordCredentialProvider getCredentialProvider(KeycloakSession session) 
	{
        // configuredFor takes its credential type from this provider, the same built-in one that
        // the registration step writes through.
        return (PasswordCredentialProvider)session.getProvider(CredentialProvider.class, PasswordCredentialProviderFactory.PROVIDER_ID);
    }
	

}
