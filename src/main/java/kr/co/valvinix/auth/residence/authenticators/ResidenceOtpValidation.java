/*
 * Checks a resident during a direct grant by validating a one-time code for the user's verified
 * phone number through the TokenCodeService provider. authenticate packs the phone number and code
 * into JSON secret data, registers this instance as the service's user-confirmed listener, and
 * then calls validateCode. A false result or an exception ends the flow with an error. When the
 * service reports a confirmed user, onUserConfirmed wraps the token code's credential data in a
 * ResidenceCredentialModel and hands it to the inherited apply.
 */
package kr.co.valvinix.auth.residence.authenticators;

import java.io.IOException;

import kr.co.valvinix.auth.residence.credentials.ResidenceCredentialModel;
import kr.co.valvinix.auth.residence.credentials.data.ResidenceSecretOtpData;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;
import net.raltaza.keycloak.tokencode.TokenCodeService;
import net.raltaza.keycloak.tokencode.TokenCodeType;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;
import net.raltaza.keycloak.tokencode.jpa.representations.TokenCodeRepresentation;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.authenticators.util.AuthenticatorUtils;
import org.keycloak.events.Details;
import org.keycloak.events.EventType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.services.validation.Validation;
import org.keycloak.util.JsonSerialization;

public class ResidenceOtpValidation extends AbstractResidenceDirectGrantAuthenticator implements TokenCodeService.OnUserConfirmedListener {
	public static final String PROVIDER_ID = "resident-otp";

	public ResidenceOtpValidation() {
		super(
				PROVIDER_ID,
				"[Dozn] Residence member OTP validation",
				"Validates the residence member by The API of Dozn"
		);
	}

	@Override
	public void authenticate(AuthenticationFlowContext context) {
		context
				.getEvent()
				.event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN)
				.detail(Details.IDENTITY_PROVIDER, PROVIDER_ID)
				.detail(Details.CREDENTIAL_TYPE, getType(context.getSession()));

		UserModel user = context.getUser();
		if (user == null) {
			context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
			invalidNotFoundUser(context);
			return;
		}

		String phoneNumberAsUsername = UserPhoneNumberAttributes.getVerifiedPhoneNumber(user);
		logger.info(String.format("Residence OTP authenticate phoneNumber %s username %s", phoneNumberAsUsername, user.getUsername()));
		if (Validation.isBlank(phoneNumberAsUsername)) {
			context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
			invalidRequest(context, "Must have verified phone number");
			return;
		}

		// The phone number becomes the event's username and the attempted-username note before the
		// code is checked.
		context.getEvent().detail(Details.USERNAME, phoneNumberAsUsername);
		context.getAuthenticationSession().setAuthNote("ATTEMPTED_USERNAME", phoneNumberAsUsername);

		// retrieveOtpCode is inherited. A missing or blank code ends the flow with an
		// invalid-request error before lockout is checked.
		String code = retrieveOtpCode(context);
		if (Validation.isBlank(code)) {
			context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
			invalidRequest(context, "Must have verified code");
			return;
		}

		String bruteForceError = AuthenticatorUtils.getDisabledByBruteForceEventError(context.getProtector(), context.getSession(), context.getRealm(), user);
		if (bruteForceError != null) {
			context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
			invalidUserWithGrantFailures(context, user, bruteForceError);
			return;
		}

		// The secret data holds the phone number and code, and it is serialized to JSON below and
		// passed to validateCode.
		ResidenceSecretOtpData.ResidenceSecretOtpDataBuilder secretDataBuilder = ResidenceSecretOtpData.builder()
				.phoneNumber(phoneNumberAsUsername)
				.code(code);

		TokenCodeService tokenCodeService = context.getSession().getProvider(TokenCodeService.class);
		// The listener is registered before validateCode so the service can hand the confirmed
		// token code back to this instance.
		tokenCodeService.setOnUserConfirmedListener(this);


		try {
			String secretData = JsonSerialization.writeValueAsString(secretDataBuilder.build());
			// A false result goes through invalidUserCredentials, while a ValidatingFailure or a
			// serialization IOException goes through the helper that counts a failed grant.
			if (!tokenCodeService.validateCode(phoneNumberAsUsername, code, TokenCodeType.OTP, getType(context.getSession()), secretData, user)) {
				context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
				invalidUserCredentials(context, user);
				return;
			}
		} catch (ValidatingFailure e) {
			e.printStackTrace();
			context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
			invalidUserCredentialsWithGrantFailures(context, user);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
			invalidUserCredentialsWithGrantFailures(context, user);
			return;
		}

		resetUserLoginFailures(context, user);
		context.success();
	}

	@Override
	public void onUserConfirmed(KeycloakSession session, TokenCodeRepresentation tokenCode, UserModel user) {
		// Builds a ResidenceCredentialModel from the token code's credential data and passes it,
		// with the user, to apply.
		apply(session, new ResidenceCredentialModel(tokenCode.getCredentialData()), user);
	}

	@Override
	public boolean requiresUser() {
		// authenticate needs an identified user and rejects a null one with a not-found error.
		return true;
	}
}
