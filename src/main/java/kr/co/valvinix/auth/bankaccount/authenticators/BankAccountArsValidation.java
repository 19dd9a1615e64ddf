/*
 * Runs a direct-grant authentication step that checks a user's hold on a bank account through a
 * phone ARS exchange run by the token code service. authenticate takes the user's verified phone
 * number and runs the brute-force check. It then asks TokenCodeService to validate, with a
 * firm-banking delegator, while this instance is registered as the service's confirmation
 * listener. When the service reports a confirmed user, onUserConfirmed copies the returned
 * credential data into a user session note and into the user's stored bank-account credential,
 * updating the first one found or creating a new one. Each failure records an error event and ends
 * the step through an inherited invalid-response helper.
 */
package kr.co.valvinix.auth.bankaccount.authenticators;

import java.io.IOException;
import java.util.Optional;

import kr.co.valvinix.auth.bankaccount.credentials.BankAccountCredentialModel;
import kr.co.valvinix.auth.bankaccount.credentials.BankAccountCredentialProvider;
import kr.co.valvinix.auth.bankaccount.credentials.data.BankAccountArsSecretData;
import kr.co.valvinix.auth.bankaccount.integrated.FirmBankingBankAccountArsTokenCodeDelegator;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;
import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;
import net.raltaza.keycloak.tokencode.TokenCodeService;
import net.raltaza.keycloak.tokencode.TokenCodeType;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;
import net.raltaza.keycloak.tokencode.jpa.representations.TokenCodeRepresentation;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.CredentialValidator;
import org.keycloak.authentication.authenticators.util.AuthenticatorUtils;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.events.Details;
import org.keycloak.events.EventType;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.services.validation.Validation;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.keycloak.util.JsonSerialization;

public class BankAccountArsValidation extends BaseDirectGrantAuthenticator
    implements CredentialValidator<BankAccountCredentialProvider>, TokenCodeService.OnUserConfirmedListener {
  /**
   * Identifier handed to the base authenticator and recorded as the identity provider detail on
   * the event this step emits.
   */
  public static final String PROVIDER_ID = "bank-account-ars";
  private static final Logger logger = Logger.getLogger(BankAccountArsValidation.class);

  /**
   * Hands the base class the provider id, a display name and help text.
   */
  public BankAccountArsValidation() {
    super(
        PROVIDER_ID,
        "[Dozn] Bank account ARS validation",
        "Validates the holding of bank account by a phone ars");
  }

  @Override
  public void authenticate(AuthenticationFlowContext context) {
    // The event starts as the token-retrieval type; each failure branch below switches it to the
    // error type before responding, so the recorded type reflects the outcome.
    context
        .getEvent()
        .event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN)
        .detail(Details.IDENTITY_PROVIDER, PROVIDER_ID)
        .detail(Details.CREDENTIAL_TYPE, getType(context.getSession()));

    UserModel user = context.getUser();

    // Without a user there is no phone number to read, so the flow stops here with the not-found
    // response.
    if (user == null) {
      context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
      invalidNotFoundUser(context);
      return;
    }

    // The verified phone number serves as the username for the event, for the attempted-username
    // note and as the key passed to the token code service.
    String phoneNumberAsUsername = UserPhoneNumberAttributes.getVerifiedPhoneNumber(user);

    // isBlank is true for null or whitespace-only values; either ends the step before any token
    // code call is made.
    if (Validation.isBlank(phoneNumberAsUsername)) {
      context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
      invalidRequest(context, "Must have verified phone number");
      return;
    }

    // Format check inherited from the base class; a number it rejects is answered as a bad
    // phoneNumber parameter.
    if (!isValidDigitsPhoneNumber(phoneNumberAsUsername)) {
      context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
      invalidRequest(context, "Invalid parameter: phoneNumber");
      return;
    }

    context.getEvent().detail(Details.USERNAME, phoneNumberAsUsername);
    // Recorded before any of the later failure branches, so the attempted username is on the
    // authentication session however the step ends.
    context.getAuthenticationSession().setAuthNote("ATTEMPTED_USERNAME", phoneNumberAsUsername);

    // A non-null error means brute-force protection has disabled the user; the token code call is
    // skipped entirely in that case.
    String bruteForceError = AuthenticatorUtils.getDisabledByBruteForceEventError(
        context.getProtector(), context.getSession(), context.getRealm(), user);
    if (bruteForceError != null) {
      context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
      invalidUserWithGrantFailures(context, user, bruteForceError);
      return;
    }

    // The secret data builder has no fields, so the serialized secret data carries no values of
    // its own.
    BankAccountArsSecretData.BankAccountArsSecretDataBuilder secretDataBuilder =
        BankAccountArsSecretData.builder();

    TokenCodeService tokenCodeService =
        context.getSession().getProvider(TokenCodeService.class);
    // Registered before validateCode so that a confirmation the service reports during validation
    // reaches onUserConfirmed on this instance.
    tokenCodeService.setOnUserConfirmedListener(this);
    try {
      String secretData = JsonSerialization.writeValueAsString(secretDataBuilder.build());
      // Passes the phone number, the fixed string no_code as the code, the OTP type, this step's
      // credential type, the serialized secret data and a new delegator; a false result and both
      // caught exceptions end in the same invalid-credentials response.
      boolean valid = tokenCodeService.validateCode(
          phoneNumberAsUsername,
          "no_code",
          TokenCodeType.OTP,
          getType(context.getSession()),
          secretData,
          user,
          new FirmBankingBankAccountArsTokenCodeDelegator());

      if (!valid) {
        logger.info(String.format("Bank Account ARS is not valid"));
        context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
        invalidUserCredentialsWithGrantFailures(context, context.getUser());
        return;
      }
    } catch (ValidatingFailure e) {
      // Validation failures thrown by the service are handled exactly like a false result.
      e.printStackTrace();
      context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
      invalidUserCredentialsWithGrantFailures(context, context.getUser());
      return;
    } catch (IOException e) {
      // JsonSerialization.writeValueAsString declares IOException; that case also ends as invalid
      // credentials.
      e.printStackTrace();
      context.getEvent().event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN_ERROR);
      invalidUserCredentialsWithGrantFailures(context, context.getUser());
      return;
    }

    // Login failures are cleared only after validation returned true, and before the step is
    // marked successful.
    resetUserLoginFailures(context, user);

    context.success();
  }

  // Stores the confirmed bank account data in the user session and in the user's stored credential.
  @Override
  public void onUserConfirmed(
      KeycloakSession session, TokenCodeRepresentation tokenCode, UserModel user) {
    logger.info(
        String.format(
            "onUserConfirmed %s %s", tokenCode.getUri(), user.getUsername()));

    // Without credential data there is nothing to store, so neither the session note nor the
    // stored credential is touched.
    if (tokenCode.getCredentialData() == null) {
      return;
    }

    // Reads the authentication session from the session context, so this must run while a request
    // with an authentication session is active.
    AuthenticationSessionModel authSession =
        session.getContext().getAuthenticationSession();
    // The note keyed bank-account holds the same raw string that is written to the credential
    // below.
    authSession.setUserSessionNote("bank-account", tokenCode.getCredentialData());

    // Only the first stored credential of this type is considered; any others are left unchanged.
    Optional<CredentialModel> credentialOptional =
        user.credentialManager().getStoredCredentialsByTypeStream(getType(session)).findFirst();

    if (credentialOptional.isPresent()) {
      logger.info(String.format("Credential Model %s", credentialOptional.get().getId()));
      CredentialModel credential = credentialOptional.get();
      // The new data is set on the fetched model before conversion, so createFromModel carries it
      // along with the existing id, label, created date and secret data.
      credential.setCredentialData(tokenCode.getCredentialData());
      BankAccountCredentialModel credentialModel = BankAccountCredentialModel.createFromModel(credential);

      user.credentialManager().updateStoredCredential(credentialModel);

      logger.info(String.format("Credential Updated"));

    } else {
      // No stored credential yet: a new one is created with the current time as its created date
      // and no secret data.
      BankAccountCredentialModel credentialModel =
          BankAccountCredentialModel.createFromData(tokenCode.getCredentialData());
      user.credentialManager().createStoredCredential(credentialModel);

      logger.info(String.format("Credential added"));
    }
  }

  @Override
  public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
    // REQUIRED is the only choice offered, so the step cannot be set as optional or alternative in
    // a flow.
    return new AuthenticationExecutionModel.Requirement[]{AuthenticationExecutionModel.Requirement.REQUIRED};
  }

  @Override
  public boolean requiresUser() {
    return true;
  }

  @Override
  public BankAccountCredentialProvider getCredentialProvider(KeycloakSession session) {
    // Looks up the provider registered under bank-account-cred, the id
    // BankAccountCredentialProviderFactory returns; the inherited getType reads the credential
    // type from this provider.
    return (BankAccountCredentialProvider) session.getProvider(CredentialProvider.class, "bank-account-cred");
  }
}
