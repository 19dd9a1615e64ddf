/*
 * Checks a resident during a direct grant by asking an external verifier whether the user's
 * verified phone number belongs to the given complex code, building number and unit number, with
 * no code to type in. The checks run in order: user present, verified phone number, the three
 * parameters, then brute-force lockout. A null result or a ValidatingFailure from the verifier
 * counts as a failed grant. A returned credential is passed to the inherited apply before login
 * failures are reset and the flow succeeds.
 */
package kr.co.valvinix.auth.residence.authenticators;

import java.util.Optional;

import kr.co.valvinix.auth.residence.credentials.ResidenceCredentialModel;
import kr.co.valvinix.auth.residence.integrated.APTOccupantPayerMemberPhoneNumberVerifier;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.authenticators.util.AuthenticatorUtils;
import org.keycloak.events.Details;
import org.keycloak.events.EventType;
import org.keycloak.models.UserModel;
import org.keycloak.services.validation.Validation;

public class ResidenceDirectValidation extends AbstractResidenceDirectGrantAuthenticator {
    /**
     * Passed to the base class as the provider id and recorded as the identity-provider detail on
     * each event.
     */
    public static final String PROVIDER_ID = "resident-direct";

    public ResidenceDirectValidation() {
        super(
                PROVIDER_ID,
                "[Dozn] Residence member Direct validation",
                "Validates the residence member by The API of Dozn"
        );
    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        // Starts as a token-retrieval event, and the failure branches switch it to the error type.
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

        // The verified phone number is the identity sent to the verifier. A blank one is reported
        // as a missing phoneNumber parameter even though it is read from the user.
        String phoneNumberAsUsername = UserPhoneNumberAttributes.getVerifiedPhoneNumber(user);
        logger.info(String.format("Residence OTP authenticate phoneNumber %s username %s", phoneNumberAsUsername, user.getUsername()));
        if (Validation.isBlank(phoneNumberAsUsername)) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidRequest(context, "Invalid parameter: phoneNumber");
            return;
        }

        context.getAuthenticationSession().setAuthNote("ATTEMPTED_USERNAME", phoneNumberAsUsername);

        // Each parameter is checked in turn, and the first missing one is named. For example, a
        // request with complexCode and unitNo but no buildingNo fails with Invalid parameter:
        // buildingNo before unitNo is read.
        Optional<String> complexCodeOptional = retrieve(context, "complexCode");
        if (!complexCodeOptional.isPresent()) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidRequest(context, "Invalid parameter: complexCode");
            return;
        }

        Optional<String> buildingNoOptional = retrieve(context, "buildingNo");
        if (!buildingNoOptional.isPresent()) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidRequest(context, "Invalid parameter: buildingNo");
            return;
        }

        Optional<String> unitNoOptional = retrieve(context, "unitNo");
        if (!unitNoOptional.isPresent()) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidRequest(context, "Invalid parameter: unitNo");
            return;
        }

        logger.info(String.format(
                "Set parameters complexCode: %s, buildingNoOptional: %s, unitNoOptional: %s",
                complexCodeOptional.orElse("no complexCode"),
                buildingNoOptional.orElse("no buildingNo"),
                unitNoOptional.orElse("no unitNo")
                )
        );

        // Lockout is checked only after all parameters are present, so an incomplete request gets
        // an invalid-request error even for a locked user.
        String bruteForceError = AuthenticatorUtils.getDisabledByBruteForceEventError(context.getProtector(), context.getSession(), context.getRealm(), user);
        if (bruteForceError != null) {
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidUserWithGrantFailures(context, user, bruteForceError);
            return;
        }

        try {
            APTOccupantPayerMemberPhoneNumberVerifier verifier = new APTOccupantPayerMemberPhoneNumberVerifier();

            // Arguments go in the verifier's order: complex code, building number, unit number,
            // then phone number.
            ResidenceCredentialModel credential = verifier.verify(
                    complexCodeOptional.get(),
                    buildingNoOptional.get(),
                    unitNoOptional.get(),
                    phoneNumberAsUsername
            );
            // A null credential is treated as a rejected login and counts as a failed grant.
            if (credential == null) {
                context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
                invalidUserCredentialsWithGrantFailures(context, user);
                return;
            }
            // apply comes from the base class and receives the verified credential and the user.
            apply(context.getSession(), credential, user);
        } catch (ValidatingFailure e) {
            e.printStackTrace();
            context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
            invalidUserCredentialsWithGrantFailures(context, user);
            return;
        }

        // Failures are reset only after the credential has been applied.
        resetUserLoginFailures(context, user);
        context.success();
    }

    @Override
    public boolean requiresUser() {
        // A user must already be identified, and authenticate still guards against null.
        return true;
    }

}
