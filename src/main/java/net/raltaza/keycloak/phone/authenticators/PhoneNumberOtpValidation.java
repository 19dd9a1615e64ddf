/*
 * Direct grant step that signs a user in with a phone number and a one-time code sent as form
 * fields, creating an account named after the number when none matches. authenticate checks the
 * fields, resolves or creates the user, and refuses users locked by brute-force protection. It
 * then hands the code and a JSON secret to TokenCodeService, with this object set as its
 * confirmation listener. onUserConfirmed is that callback: it marks the number as verified on this
 * user, clears the flag on other users with the same number, enables the account, and creates or
 * updates the stored phone-number credential. When the code check fails or errors, a user created
 * during the same call is removed again; on success the failure record is reset and the flow
 * continues with that user.
 */
package net.raltaza.keycloak.phone.authenticators;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;
import net.raltaza.keycloak.phone.credentials.PhoneNumberCredentialModel;
import net.raltaza.keycloak.phone.credentials.PhoneNumberCredentialProvider;
import net.raltaza.keycloak.phone.credentials.data.PhoneNumberOtpCredentialData;
import net.raltaza.keycloak.phone.credentials.data.PhoneNumberOtpSecretData;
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
import org.keycloak.protocol.oidc.OIDCLoginProtocol;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.services.ServicesLogger;
import org.keycloak.services.validation.Validation;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.keycloak.util.JsonSerialization;

/**
 * form param에 phoneNumber와 code를 함께 제출하면 OTP 확인을 시도하는 Direct Grant authenticator
 * 유저가 없으면 전화번호를 username으로 신규 생성함
 */
public class PhoneNumberOtpValidation extends BaseDirectGrantAuthenticator implements CredentialValidator<PhoneNumberCredentialProvider>, TokenCodeService.OnUserConfirmedListener {

  /**
   * Used as the authenticator id and also written as the identity provider detail of each event.
   */
  public static final String PROVIDER_ID = "phone-number-otp";

  // Max age in seconds of the PhoneNumber
  public static final String MAX_AGE = "phone.number.max.age";

  private static final Logger logger = Logger.getLogger(PhoneNumberOtpValidation.class);

  /**
   * Filled once by the static block below and returned by getConfigProperties as the same shared
   * list.
   */
  private static final List<ProviderConfigProperty> configProperties = new ArrayList<>();

  static {
    // Adds one free-text field, named by MAX_AGE, to the admin configuration form of this step.
    ProviderConfigProperty maxAge = new ProviderConfigProperty();

    maxAge.setName(MAX_AGE);
    maxAge.setLabel("Phone Number Max Age");
    maxAge.setType(ProviderConfigProperty.STRING_TYPE);
    maxAge.setHelpText("Max age in seconds of the Phone Number");
    configProperties.add(maxAge);
  }

  public PhoneNumberOtpValidation() {
    super(PROVIDER_ID, "[Example] Phone number OTP validation", "Validates the national number by a phone otp");
  }

  @Override
  public void authenticate(AuthenticationFlowContext context) {
    // Each attempt is logged as an IDENTITY_PROVIDER_RETRIEVE_TOKEN event with this provider id
    // and the credential type of the phone-number credential provider.
    context.getEvent()
      .event(EventType.IDENTITY_PROVIDER_RETRIEVE_TOKEN)
      .detail(Details.IDENTITY_PROVIDER, PROVIDER_ID)
      .detail(Details.CREDENTIAL_TYPE, getType(context.getSession()));

    // The number doubles as the username. A blank value fails with "Missing parameter", and
    // anything other than 10 or 11 digits fails with "Invalid parameter"; for example, 01012345678
    // passes and 010-1234-5678 is rejected.
    String phoneNumberAsUsername = retrievePhoneNumber(context);
    if (Validation.isBlank(phoneNumberAsUsername)) {
      invalidRequest(context, "Missing parameter: " + PhoneNumberFormKeys.FORM_PHONE_NUMBER);
      return;
    }

    if (!isValidDigitsPhoneNumber(phoneNumberAsUsername)) {
      invalidRequest(context, "Invalid parameter: " + PhoneNumberFormKeys.FORM_PHONE_NUMBER);
      return;
    }
    context.getEvent().detail(Details.USERNAME, phoneNumberAsUsername);
    // Stored as the attempted username in the auth session once the number is known to be well
    // formed, before the code is checked.
    context.getAuthenticationSession().setAuthNote(AbstractUsernameFormAuthenticator.ATTEMPTED_USERNAME, phoneNumberAsUsername);

    String code = retrieveOtpCode(context);
    if (Validation.isBlank(code)) {
      invalidRequest(context, "Missing parameter: " + PhoneNumberFormKeys.FORM_OTP_CODE);
      return;
    }
    // The optional ticket field is also written to the event. When it is absent, the credential
    // URI is built with a null ticket.
    Optional<String> ticketOptional = retrieve(context, "ticket");
    logger.info(String.format("Set parameters ticket name: %s", ticketOptional.orElse("no ticket")));
    String ticket = ticketOptional.orElse(null);
    
    // A user may already be set by an earlier step. The number is looked up as a username or
    // email. With no prior user, the match (or null) is taken. With a prior user, a match
    // belonging to someone else is rejected as "Mismatch phone number", while no match keeps the
    // prior user.
    UserModel user = context.getUser();
    try {
      UserModel phoneUser = KeycloakModelUtils.findUserByNameOrEmail(context.getSession(), context.getRealm(), phoneNumberAsUsername);
      if (user == null) {
        user = phoneUser;
      } else {
        if (phoneUser != null && !user.getId().contentEquals(phoneUser.getId())) {
          invalidUser(context, user, "Mismatch phone number");
          return;
        }
      }
    } catch (ModelDuplicateException mde) {
      // More than one account matching the number is answered like an unknown user.
      ServicesLogger.LOGGER.modelDuplicateException(mde);
      invalidNotFoundUser(context);
      return;
    }
    // a user created for an unknown number is removed again when its code fails
    boolean newUser = user == null;
    if (newUser) {
      // Creates the account with the number as its username and passes the number on as the login
      // hint client note.
      user = context.getSession().users().addUser(context.getRealm(), phoneNumberAsUsername);
      context.getAuthenticationSession().setClientNote(OIDCLoginProtocol.LOGIN_HINT_PARAM, phoneNumberAsUsername);
    }

    String bruteForceError;
    // The lockout check runs on the resolved or just-created user, and the rejection body comes
    // from invalidUserWithGrantFailures.
    if ((bruteForceError = AuthenticatorUtils.getDisabledByBruteForceEventError(context.getProtector(), context.getSession(), context.getRealm(), user)) != null) {
      invalidUserWithGrantFailures(context, user, bruteForceError);
      return;
    }

    // The phone number and code are serialized with Jackson into the secret data given to
    // validateCode; a serialization failure surfaces as the IOException caught below.
    PhoneNumberOtpSecretData.PhoneNumberOtpSecretDataBuilder secretDataBuilder = PhoneNumberOtpSecretData.builder().phoneNumber(phoneNumberAsUsername).code(code);
    TokenCodeService tokenCodeService = context.getSession().getProvider(TokenCodeService.class);
    // Set before validateCode, so that a confirmation callback made during validation reaches
    // onUserConfirmed on this instance.
    tokenCodeService.setOnUserConfirmedListener(this);
    try {
      String secretData = JsonSerialization.writeValueAsString(secretDataBuilder.build());
      // code validate and user status enabled (phoneNumberVerified)
      boolean valid = tokenCodeService.validateCode(PhoneNumberCredentialModel.getUri(phoneNumberAsUsername, ticket), code, TokenCodeType.OTP, "phone-number", secretData, user);
      // A false result and a ValidatingFailure both record a failed login through the
      // grant-failure helper, answer 401 with a fixed Korean message, and delete the account if it
      // was created in this call. An IOException does the same with a server-error message.
      if (!valid) {
        logger.info(String.format("Phone Number OTP is not valid"));
        invalidUserCredentialsWithGrantFailures(context, user, "잘못된 링크입니다.\n고객센터(0000-0000)로 문의해주세요.");
        if (newUser) context.getSession().users().removeUser(context.getRealm(), user);
        return;
      }
    } catch (ValidatingFailure e) {
      e.printStackTrace();
      invalidUserCredentialsWithGrantFailures(context, user, "잘못된 링크입니다.\n고객센터(0000-0000)로 문의해주세요.");
      if (newUser) context.getSession().users().removeUser(context.getRealm(), user);
      return;
    } catch (IOException e) {
      e.printStackTrace();
      invalidUserCredentialsWithGrantFailures(context, user, "서버에 문제가 발생했습니다.\n잠시후 다시 시도해주세요.");
      if (newUser) context.getSession().users().removeUser(context.getRealm(), user);
      return;
    }
    // Reached only after a valid code; clearing the user's failure record means earlier wrong
    // codes no longer count.
    resetUserLoginFailures(context, user);

    // Required because requiresUser is false, so the user may have been found or created here
    // rather than by an earlier step.
    context.setUser(user);
    context.getEvent().success();
    context.success();
  }
  
  @Override
  public void onUserConfirmed(KeycloakSession session, TokenCodeRepresentation tokenCode, UserModel user) {
    // Leaves the user untouched when the token carries no credential data, when parsing yields
    // null, or when the data is not valid JSON.
    logger.info(String.format("onUserConfirmed %s %s %s", tokenCode.getUri(), tokenCode.getCredentialData(), user.getUsername()));
    if (tokenCode.getCredentialData() == null) {
      return;
    }
    PhoneNumberOtpCredentialData credentialData;
    try {
      credentialData = PhoneNumberOtpCredentialData.valueOf(tokenCode.getCredentialData());
      if (credentialData == null) {
        return;
      }
    } catch (JsonProcessingException e) {
      e.printStackTrace();
      return;
    }
    AuthenticationSessionModel authSession = session.getContext().getAuthenticationSession();
    // Keeps the raw credential data as a user session note under the key phone-number.
    authSession.setUserSessionNote("phone-number", tokenCode.getCredentialData());
    // Sets phoneNumberVerified to false on every other user holding this number, then sets it to
    // true and stores the number on this user.
    UserPhoneNumberAttributes.setPhoneNumberAttributesOnly(session, session.getContext().getRealm(), user, credentialData.getPhoneNumber());
    // force enable -> 계정이 비활성된 경우 otp로 인하여 활성
    user.setEnabled(true);
    // Only the first stored credential of this type is updated: its data is replaced with the
    // token's data and it is re-wrapped as a PhoneNumberCredentialModel. If the user has none, a
    // new credential is created from the same data.
    Optional<CredentialModel> credentialOptional = user.credentialManager().getStoredCredentialsByTypeStream(getType(session)).findFirst();
    if (credentialOptional.isPresent()) {
      logger.info(String.format("Credential Model %s", credentialOptional.get().getCredentialData()));
      CredentialModel credential = credentialOptional.get();
      credential.setCredentialData(tokenCode.getCredentialData());
      PhoneNumberCredentialModel credentialModel = PhoneNumberCredentialModel.createFromModel(credential);
      user.credentialManager().updateStoredCredential(credentialModel);
      logger.info(String.format("%s Credential is updated", getType(session)));
    } else {
      PhoneNumberCredentialModel credentialModel = PhoneNumberCredentialModel.createFromData(tokenCode.getCredentialData());
      user.credentialManager().createStoredCredential(credentialModel);
      logger.info(String.format("%s Credential is created", getType(session)));
    }
  }
  
  @Override
  public List<ProviderConfigProperty> getConfigProperties() {
    return configProperties;
  }

  /**
   * Narrows the base choices so this step can only be REQUIRED.
   */
  @Override
  public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
    return new AuthenticationExecutionModel.Requirement[] { AuthenticationExecutionModel.Requirement.REQUIRED };
  }

  /**
   * No user has to be known beforehand, which is why authenticate resolves or creates the user
   * itself.
   */
  @Override
  public boolean requiresUser() {
    return false;
  }

  /**
   * Unlike the base, asks the phone-number credential provider whether the user has this
   * credential type.
   */
  @Override
  public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
    return getCredentialProvider(session).isConfiguredFor(realm, user, getType(session));
  }
  
  @Override
  public PhoneNumberCredentialProvider getCredentialProvider(KeycloakSession session) {
    // Looked up by the provider id phone-number-cred and cast to PhoneNumberCredentialProvider; a
    // provider of another type under that id would throw ClassCastException.
    return (PhoneNumberCredentialProvider)session.getProvider(CredentialProvider.class, "phone-number-cred");
  }

}
