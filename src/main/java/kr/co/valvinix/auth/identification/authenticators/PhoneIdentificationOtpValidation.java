/*
 * Direct-grant authenticator that signs a user in with a phone number and an OTP code, and stores
 * the confirmed phone identification on that user as a credential. authenticate takes the user
 * from the flow or finds one by using the number as username, and creates one if none exists. It
 * then checks brute-force lockout and asks the TokenCodeService to validate the code with the
 * identification delegator. Before validating, it registers itself as the service's confirmed-user
 * listener, so the service can call onUserConfirmed with the token's credential data. That
 * callback copies the phone number and subscriber name onto the user, enables the user, and
 * creates or updates its stored credential.
 */
package kr.co.valvinix.auth.identification.authenticators;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kr.co.valvinix.auth.identification.credentials.PhoneIdentificationCredentialModel;
import kr.co.valvinix.auth.identification.credentials.PhoneIdentificationCredentialProvider;
import kr.co.valvinix.auth.identification.credentials.data.PhoneIdentificationOtpCredentialData;
import kr.co.valvinix.auth.identification.credentials.data.PhoneIdentificationOtpSecretData;
import kr.co.valvinix.auth.identification.integrated.FirmBankingIdentificationTokenCodeDelegator;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;
import net.raltaza.keycloak.phone.authenticators.BaseDirectGrantAuthenticator;
import net.raltaza.keycloak.tokencode.TokenCodeService;
import net.raltaza.keycloak.tokencode.TokenCodeType;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;
import net.raltaza.keycloak.tokencode.jpa.representations.TokenCodeRepresentation;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.CredentialValidator;
import org.keycloak.authentication.authenticators.browser.AbstractUsernameFormAuthenticator;
import org.keycloak.authentication.authenticators.util.AuthenticatorUtils;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.events.Details;
import org.keycloak.events.EventType;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelDuplicateException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.services.ServicesLogger;
import org.keycloak.services.validation.Validation;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.keycloak.util.JsonSerialization;

public class PhoneIdentificationOtpValidation extends BaseDirectGrantAuthenticator implements CredentialValidator<PhoneIdentificationCredentialProvider>,
    TokenCodeService.OnUserConfirmedListener {
  public static final String PROVIDER_ID = "phone-identification-otp";
  private static final Logger logger = Logger.getLogger(PhoneIdentificationOtpValidation.class);
  public static final String MAX_AGE = "phone.identification.max.age";
  /**
   * Filled once in the static block and returned as is by getConfigProperties, so all instances
   * share one list.
   */
  private static final List<ProviderConfigProperty> configProperties = new ArrayList<>();

  static {
    ProviderConfigProperty maxAge = new ProviderConfigProperty();
    maxAge.setName(MAX_AGE);
    maxAge.setLabel("Phone Identification Max Age");
    maxAge.setType(ProviderConfigProperty.STRING_TYPE);
    maxAge.setHelpText("Max age in seconds of the Phone Identification");
    configProperties.add(maxAge);
  }

  public PhoneIdentificationOtpValidation() {
    super(PROVIDER_ID, "[Dozn] Phone identification OTP validation", "Validates the national identification by a phone otp");
  }

  @Override
  public void authenticate(AuthenticationFlowContext context) {
    // The event is tagged before any check, so every failure below is reported with this event
    // type, provider id and credential type.
    context.getEvent()
        .event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN)
        .detail(Details.IDENTITY_PROVIDER, PROVIDER_ID)
        .detail(Details.CREDENTIAL_TYPE, getType(context.getSession()));

    String phoneNumberAsUsername = retrievePhoneNumber(context);
    // no phoneNumber in the request, abort
    if (Validation.isBlank(phoneNumberAsUsername)) {
      invalidRequest(context, "Missing parameter: phoneNumber");
      return;
    } else if (!isValidDigitsPhoneNumber(phoneNumberAsUsername)) {
      invalidRequest(context, "Invalid parameter: phoneNumber");
      return;
    }
    context.getEvent().detail(Details.USERNAME, phoneNumberAsUsername);
    // The number is recorded as the attempted username before any user lookup, so the auth session
    // holds it even when no user is found.
    context.getAuthenticationSession().setAuthNote(AbstractUsernameFormAuthenticator.ATTEMPTED_USERNAME, phoneNumberAsUsername);

    String code = retrieveOtpCode(context);
    if (Validation.isBlank(code)) {
      invalidRequest(context, "Missing parameter: code");
      return;
    }

    // May already hold a user set by an earlier step of the flow.
    UserModel user = context.getUser();

    try {
      UserModel phoneUser = KeycloakModelUtils.findUserByNameOrEmail(context.getSession(), context.getRealm(), phoneNumberAsUsername);
      if (user == null) {
        user = phoneUser;
      } else {
        // A flow user is kept when the number matches nobody; the call fails only when the number
        // belongs to a different user.
        if (phoneUser != null && !user.getId().contentEquals(phoneUser.getId())) {
          invalidUser(context, user, "Mismatch phone number");
          return;
        }
      }
    } catch (ModelDuplicateException mde) {
      // Several users matching the number are treated the same as no user found.
      ServicesLogger.LOGGER.modelDuplicateException(mde);
      invalidNotFoundUser(context);
      return;
    }

    // unknown phone number: register a new user for it
    boolean newUser = user == null;
    if (newUser) {
      // An unknown number gets a new user named after it before the code is checked. This gives
      // the failure answer a user to count against; a failed code removes that user again.
      user = context.getSession().users().addUser(context.getRealm(), phoneNumberAsUsername);
      // Sets the number as the login_hint client note for the new user.
      context.getAuthenticationSession().setClientNote("login_hint", phoneNumberAsUsername);
    }

    // A non-null error means brute-force protection has disabled this user, so the call ends
    // before any code is checked.
    String bruteForceError = AuthenticatorUtils.getDisabledByBruteForceEventError(
        context.getProtector(), context.getSession(), context.getRealm(), user);
    if (bruteForceError != null) {
      invalidUserWithGrantFailures(context, user, bruteForceError);
      return;
    }

    // The secret data sent for validation carries the phone number and the code as entered.
    PhoneIdentificationOtpSecretData.PhoneIdentificationOtpSecretDataBuilder secretDataBuilder = PhoneIdentificationOtpSecretData.builder()
        .phoneNumber(phoneNumberAsUsername)
        .code(code);

    TokenCodeService tokenCodeService = context.getSession().getProvider(TokenCodeService.class);
    // The listener must be set on this session's service before validateCode, or the service has
    // no callback to call.
    tokenCodeService.setOnUserConfirmedListener(this);
    try {
      String secretData = JsonSerialization.writeValueAsString(secretDataBuilder.build());
      // Validates under the "phone-identification" argument for this user; a false result, a
      // ValidatingFailure and a serialization error are all counted as credential failures.
      boolean valid = tokenCodeService.validateCode(phoneNumberAsUsername, code, TokenCodeType.OTP,
          "phone-identification",
          secretData,
          user,
          new FirmBankingIdentificationTokenCodeDelegator());
      // check otp match
      if (!valid) {
        logger.info(String.format("Phone Identification OTP is not valid"));
        invalidUserCredentialsWithGrantFailures(context, user);
        if (newUser) context.getSession().users().removeUser(context.getRealm(), user);
        return;
      }
    } catch (ValidatingFailure ve) {
      ve.printStackTrace();
      invalidUserCredentialsWithGrantFailures(context, user);
      if (newUser) context.getSession().users().removeUser(context.getRealm(), user);
      return;
    } catch (IOException e) {
      e.printStackTrace();
      invalidUserCredentialsWithGrantFailures(context, user);
      if (newUser) context.getSession().users().removeUser(context.getRealm(), user);
      return;
    }

    // Failure counts are reset only after a valid code; the user is set on the context before the
    // event and the flow are marked successful.
    resetUserLoginFailures(context, user);
    context.setUser(user);
    context.getEvent().success();
    context.success();
  }

  @Override
  public void onUserConfirmed(KeycloakSession session, TokenCodeRepresentation tokenCode, UserModel user) {
    // Returns without change when the token has no credential data, or when that data does not
    // parse or parses to null.
    logger.info(String.format("onUserConfirmed %s %s", tokenCode.getUri(), user.getUsername()));
    if (tokenCode.getCredentialData() == null) {
      return;
    }

    PhoneIdentificationOtpCredentialData credentialData;
    try {
      credentialData = PhoneIdentificationOtpCredentialData.valueOf(tokenCode.getCredentialData());
      if (credentialData == null) {
        return;
      }
    } catch (JsonProcessingException e) {
      e.printStackTrace();
      return;
    }
    AuthenticationSessionModel authSession = session.getContext().getAuthenticationSession();
    // The raw credential JSON is also kept as a user session note under "phone-identification".
    authSession.setUserSessionNote("phone-identification", tokenCode.getCredentialData());
    UserPhoneNumberAttributes.setPhoneNumberAttributesOnly(session, session.getContext().getRealm(), user, credentialData.getPhoneNumber());
    user.setFirstName(credentialData.getSubscriberName());
    // A confirmed identification enables the user, including one created by authenticate.
    user.setEnabled(true);

    // Only the first stored credential of this type is updated; any others stay as they are.
    Optional<CredentialModel> credentialOptional = user.credentialManager().getStoredCredentialsByTypeStream(getType(session)).findFirst();
    if (credentialOptional.isPresent()) {
      // update
      logger.info(String.format("Credential Model %s", credentialOptional.get().getId()));
      CredentialModel credential = credentialOptional.get();
      // The stored data is replaced with the token's credential data before it is wrapped and
      // saved.
      credential.setCredentialData(tokenCode.getCredentialData());
      PhoneIdentificationCredentialModel credentialModel = PhoneIdentificationCredentialModel.createFromModel(credential);
      user.credentialManager().updateStoredCredential(credentialModel);
      logger.info(String.format("%s Credential is updated", getType(session)));
    } else {
      // create
      PhoneIdentificationCredentialModel credentialModel = PhoneIdentificationCredentialModel.createFromData(tokenCode.getCredentialData());
      user.credentialManager().createStoredCredential(credentialModel);
      logger.info(String.format("%s Credential is created", getType(session)));
    }
  }

  @Override
  public List<ProviderConfigProperty> getConfigProperties() {
    return configProperties;
  }

  @Override
  public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
    // REQUIRED is the only requirement offered for this step.
    return new AuthenticationExecutionModel.Requirement[]{AuthenticationExecutionModel.Requirement.REQUIRED};
  }

  @Override
  public boolean requiresUser() {
    // Returns false so the step can run before any user is known, since authenticate finds or
    // creates one itself.
    return false;
  }

  @Override
  public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
    // Delegates to the phone identification credential provider, checking whether the user has a
    // credential of this type.
    return getCredentialProvider(session).isConfiguredFor(realm, user, getType(session));
  }

  @Override
  public PhoneIdentificationCredentialProvider getCredentialProvider(KeycloakSession session) {
    // Same provider id as in BankAccountResource, so both read the same stored credential.
    return (PhoneIdentificationCredentialProvider) session.getProvider(CredentialProvider.class, "phone-identification-cred");
  }
}
