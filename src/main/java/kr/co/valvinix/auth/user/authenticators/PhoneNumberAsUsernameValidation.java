/*
 * Identifies the user of a direct-grant request from a phone number taken from the request and
 * hands that user to later steps. The number must be 10 or 11 digits. It is recorded in the event
 * and as the attempted username before the lookup, so failed attempts still carry it. Lookup uses
 * the username-or-email search, and a missing, duplicated or disabled user ends the flow.
 */
package kr.co.valvinix.auth.user.authenticators;

import java.util.regex.Pattern;

import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.authenticators.browser.AbstractUsernameFormAuthenticator;
import org.keycloak.events.Details;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.ModelDuplicateException;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.services.ServicesLogger;
import org.keycloak.services.validation.Validation;

public class PhoneNumberAsUsernameValidation extends BaseDirectGrantAuthenticator {

    public final static String PROVIDER_ID = "phone-number-as-username";

    public PhoneNumberAsUsernameValidation() {
        super(PROVIDER_ID, "[Dozn] Phone number as Username Validation",
                "Validates the phone number supplied as a 'username' form parameter in direct grant request");
    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {

        String phoneNumberAsUsername = retrievePhoneNumber(context);
        // An absent or blank number is rejected as missing before the format check runs.
        if (Validation.isBlank(phoneNumberAsUsername)) {
            invalidRequest(context, "Missing parameter: phoneNumber");
            return;
        }

        if (!isValidDigitsPhoneNumber(phoneNumberAsUsername)) {
            invalidRequest(context, "Invalid parameter: phoneNumber");
            return;
        }

        context.getEvent().detail(Details.USERNAME, phoneNumberAsUsername);
        // Set before the lookup so the tried number is kept on the authentication session even
        // when no user matches.
        context.getAuthenticationSession().setAuthNote(AbstractUsernameFormAuthenticator.ATTEMPTED_USERNAME, phoneNumberAsUsername);

        UserModel user = null;

        try {
            // More than one match throws ModelDuplicateException, which is logged and answered the
            // same way as an unknown user.
            user = KeycloakModelUtils.findUserByNameOrEmail(context.getSession(), context.getRealm(), phoneNumberAsUsername);
        } catch (ModelDuplicateException mde) {
            ServicesLogger.LOGGER.modelDuplicateException(mde);
            invalidNotFoundUser(context);
            return;
        }

        if (user == null) {
            invalidNotFoundUser(context);
            return;
        }

        // Disabled users are refused, including accounts the deregistration step switched off.
        if (!user.isEnabled()) {
            invalidUser(context, user, "User is now allowed");
            return;
        }

        context.setUser(user);
        context.success();
    }

    // accepts exactly 10 or 11 digits
    @Override
    public boolean isValidDigitsPhoneNumber(String value) {
        // matches() needs the whole string to fit, and \d matches only ASCII digits, so an
        // 11-digit plain number passes while the same number with dashes or spaces fails. The
        // pattern is compiled on each call.
        Pattern pattern = Pattern.compile("^\\d{10}$|^\\d{11}$");
        return pattern.matcher(value).matches();
    }

    public boolean requiresUser() {
        // False lets this step be the one that establishes the user.
        return false;
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return new AuthenticationExecutionModel.Requirement[]{
                AuthenticationExecutionModel.Requirement.REQUIRED,
                AuthenticationExecutionModel.Requirement.ALTERNATIVE
        };
    }
}
