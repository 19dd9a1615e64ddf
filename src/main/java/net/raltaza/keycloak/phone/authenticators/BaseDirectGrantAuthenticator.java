/*
 * Shared base for the phone-number direct grant authenticators. It holds the provider metadata
 * given to its constructors, reads form parameters from the decoded request, checks the digit-only
 * number format and the enabled state, and turns each kind of failure into an event error plus an
 * HTTP challenge. The grant-failure variants also record a failed login with the brute-force
 * protector and return the resulting failure record as a JSON body. resetUserLoginFailures clears
 * that record after a success. Subclasses call these helpers from authenticate and should return
 * right after any invalid helper, since each one has already failed the flow context.
 */
package net.raltaza.keycloak.phone.authenticators;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import net.raltaza.keycloak.phone.authenticators.failure.BruteForceOAuth2ErrorRepresentation;
import net.raltaza.keycloak.phone.authenticators.failure.UserGrantFailureRepresentation;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.authenticators.directgrant.AbstractDirectGrantAuthenticator;
import org.keycloak.authentication.authenticators.util.AuthenticatorUtils;
import org.keycloak.events.Errors;
import org.keycloak.events.EventType;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserLoginFailureProvider;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.services.managers.BruteForceProtector;

public abstract class BaseDirectGrantAuthenticator extends AbstractDirectGrantAuthenticator {
  
  /**
   * Metadata values returned unchanged by getId, getDisplayType, getHelpText and
   * getReferenceCategory. referenceCategory stays null when the three-argument constructor is
   * used.
   */
  protected final String id;
  protected final String displayType;
  protected final String helpText;
  protected final String referenceCategory;
  
  public BaseDirectGrantAuthenticator(String id, String displayType, String helpText) {
    this(id, displayType, helpText, null);
  }
  
  public BaseDirectGrantAuthenticator(String id, String displayType, String helpText, String referenceCategory) {
    this.id = id;
    this.displayType = displayType;
    this.helpText = helpText;
    this.referenceCategory = referenceCategory;
  }
  
  @Override
  public String getId() {
    return id;
  }
  
  @Override
  public String getDisplayType() {
    return displayType;
  }

  @Override
  public String getReferenceCategory() {
    return referenceCategory;
  }
  
  @Override
  public String getHelpText() {
    return helpText;
  }
  
  /**
   * Reads only the first value of the phoneNumber form field. It returns null when the field is
   * absent and, unlike retrieve, records nothing in the event.
   */
  protected String retrievePhoneNumber(AuthenticationFlowContext context) {
    MultivaluedMap<String, String> inputData = context.getHttpRequest().getDecodedFormParameters();
    return inputData.getFirst(PhoneNumberFormKeys.FORM_PHONE_NUMBER);
  }
  
  /**
   * Same as retrievePhoneNumber but for the code field. A blank or absent value is left for the
   * caller to reject.
   */
  protected String retrieveOtpCode(AuthenticationFlowContext context) {
    MultivaluedMap<String, String> inputData = context.getHttpRequest().getDecodedFormParameters();
    return inputData.getFirst(PhoneNumberFormKeys.FORM_OTP_CODE);
  }
  
  /**
   * form 파라미터 값을 읽고, 값이 있으면 event detail에도 기록함
   */
  protected Optional<String> retrieve(AuthenticationFlowContext context, String key) {
    // An empty string is not null, so a field sent with no value still yields Optional.of("") and
    // is written to the event detail under the same key.
    MultivaluedMap<String, String> inputData = context.getHttpRequest().getDecodedFormParameters();
    if (inputData.getFirst(key) != null) {
      context.getEvent().detail(key, inputData.getFirst(key));
      return Optional.of(inputData.getFirst(key));
    }
    return Optional.empty();
  }

  /**
   * Accepts exactly 10 or 11 digits and nothing else. For example, 01012345678 passes, while
   * 010-1234-5678 or a leading + fails. The pattern is compiled on every call, and a null value
   * throws, so callers check for blank first.
   */
  public boolean isValidDigitsPhoneNumber(String value) {
    // 10자리 또는 11자리 숫자(e.g. 0312345678) 포멧만 허용
    Pattern pattern = Pattern.compile("^\\d{10}$|^\\d{11}$");
    return pattern.matcher(value).matches();
  }
  
  /**
   * True only when the account is enabled and AuthenticatorUtils reports no brute-force lockout
   * error for it, so a locked user counts as not enabled.
   */
  public boolean enabledUser(AuthenticationFlowContext context, UserModel user) {
    return (user.isEnabled() 
        && AuthenticatorUtils.getDisabledByBruteForceEventError(context.getProtector(), context.getSession(), context.getRealm(), user) == null);
  }
  
  /**
   * Rejects malformed input with 401 and the OAuth error invalid_request, using the inherited
   * errorResponse. No failed login is recorded.
   */
  protected void invalidRequest(AuthenticationFlowContext context, String errorDescription) {
    context.getEvent().error(Errors.INVALID_REQUEST);
    Response challengeResponse = errorResponse(Response.Status.UNAUTHORIZED.getStatusCode(), "invalid_request", errorDescription);
    context.failure(AuthenticationFlowError.INVALID_USER, challengeResponse);
  }
  
  protected void invalidNotFoundUser(AuthenticationFlowContext context) {
    // Sets the event type to LOGIN_ERROR before the error, so the failure is logged as a login
    // attempt with error user_not_found.
    context.getEvent().event(EventType.LOGIN_ERROR).error("user_not_found");
    Response challengeResponse = errorResponse(Response.Status.UNAUTHORIZED.getStatusCode(), "user_not_found", "Not found user");
    context.failure(AuthenticationFlowError.INVALID_USER, challengeResponse);
  }
  
  protected void invalidNotFoundUserSession(AuthenticationFlowContext context) {
    // Used when no authentication session can be found; answers 401 with error
    // user_session_not_found.
    context.getEvent().error("user_session_not_found");
    Response challengeResponse = errorResponse(Response.Status.UNAUTHORIZED.getStatusCode(), "user_session_not_found", "No auth session");
    context.failure(AuthenticationFlowError.INVALID_USER, challengeResponse);
  }
  
  /**
   * Used both for disabled accounts and for a phone number that belongs to a different user than
   * the one already in the flow. In either case the client sees error user_disabled with the given
   * description and the flow error INVALID_CREDENTIALS.
   */
  protected void invalidUser(AuthenticationFlowContext context, UserModel user, String errorDescription) {
    context.getEvent().user(user).error(Errors.USER_DISABLED);
    Response challenge = errorResponse(Response.Status.UNAUTHORIZED.getStatusCode(), "user_disabled", errorDescription);
    context.failure(AuthenticationFlowError.INVALID_CREDENTIALS, challenge);
  }
  
  /**
   * Answers 403 with a JSON body carrying the brute-force error, the failure record from
   * failureUserGrant and a fixed Korean retry-later message. Calling failureUserGrant here also
   * records this attempt as another failed login.
   */
  protected void invalidUserWithGrantFailures(AuthenticationFlowContext context, UserModel user, String error) {
    context.getEvent().user(user).error(error);
    BruteForceOAuth2ErrorRepresentation errorRep = new BruteForceOAuth2ErrorRepresentation();
    errorRep.setError(error);
    errorRep.setUserGrantFailure(failureUserGrant(context, user));
    errorRep.setErrorDescription("시도 가능 횟수를 초과했습니다.\n잠시후 다시 시도해주세요.");
    Response challenge = Response.status(Response.Status.FORBIDDEN.getStatusCode())
                    .entity(errorRep)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .build();
    // failure is called without a response, so the JSON challenge is attached afterwards through
    // forceChallenge.
    context.failure(AuthenticationFlowError.INVALID_USER);
    context.forceChallenge(challenge);
  }
  
  /**
   * Delegates with the default description "Invalid user credentials"; no failed login is recorded
   * on this path.
   */
  protected void invalidUserCredentials(AuthenticationFlowContext context, UserModel user) {
    invalidUserCredentials(context, user, "Invalid user credentials");
  }
  
  protected void invalidUserCredentials(AuthenticationFlowContext context, UserModel user, String errorDescription) {
    context.getEvent().user(user).error(Errors.INVALID_USER_CREDENTIALS);
    Response challenge = errorResponse(Response.Status.UNAUTHORIZED.getStatusCode(), Errors.INVALID_USER_CREDENTIALS, errorDescription);
    context.failure(AuthenticationFlowError.INVALID_CREDENTIALS, challenge);
  }
  
  /**
   * Delegates with an empty description.
   */
  protected void invalidUserCredentialsWithGrantFailures(AuthenticationFlowContext context, UserModel user) {
    invalidUserCredentialsWithGrantFailures(context, user, "");
  }
  
  /**
   * Same shape as invalidUserWithGrantFailures, but with 401 and error invalid_user_credentials
   * plus a caller-chosen description.
   */
  protected void invalidUserCredentialsWithGrantFailures(AuthenticationFlowContext context, UserModel user, String description) {
    context.getEvent().user(user).error(Errors.INVALID_USER_CREDENTIALS);
    BruteForceOAuth2ErrorRepresentation errorRep = new BruteForceOAuth2ErrorRepresentation();
    errorRep.setError(Errors.INVALID_USER_CREDENTIALS);
    errorRep.setUserGrantFailure(failureUserGrant(context, user));
    errorRep.setErrorDescription(description);
    Response challenge = Response.status(Response.Status.UNAUTHORIZED.getStatusCode())
        .entity(errorRep)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .build();
    context.failure(AuthenticationFlowError.INVALID_CREDENTIALS);
    context.forceChallenge(challenge);
  }

  /**
   * Returns null, leaving the body without failure details, when no BruteForceProtector provider
   * is present. Otherwise it first records a failed login for the user from the current
   * connection. It then reads the realm's stored login-failure record for that user and converts
   * it with UserGrantFailureRepresentation.valueOf.
   */
  private UserGrantFailureRepresentation failureUserGrant(AuthenticationFlowContext context, UserModel user) {
    BruteForceProtector protector = context.getSession().getProvider(BruteForceProtector.class);
    if (protector == null) {
      return null;
    }
    protector.failedLogin(context.getRealm(), user, context.getConnection());
    return UserGrantFailureRepresentation.valueOf(context.getRealm(), context.getSession().loginFailures().getUserLoginFailure(context.getRealm(), user.getId()));
  }
  
  /**
   * Removes the user's stored login-failure record, so earlier failed attempts stop counting
   * toward lockout; subclasses call it after a successful check.
   */
  protected void resetUserLoginFailures(AuthenticationFlowContext context, UserModel user) {
    UserLoginFailureProvider failureProvider = context.getSession().loginFailures();
    if (context.getSession().loginFailures() != null) {
      failureProvider.removeUserLoginFailure(context.getRealm(), user.getId());
    }
  }
  
  /**
   * Admins can set this step only to REQUIRED or DISABLED; subclasses may narrow this further.
   */
  @Override
  public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
    return new AuthenticationExecutionModel.Requirement[] { 
        AuthenticationExecutionModel.Requirement.REQUIRED, 
        AuthenticationExecutionModel.Requirement.DISABLED 
    };
  }

  @Override
  public boolean isConfigurable() {
    return true;
  }

  /**
   * Returns a new empty list on each call, so the base exposes no config fields even though
   * isConfigurable is true.
   */
  @Override
  public List<ProviderConfigProperty> getConfigProperties() {
    return new LinkedList<>();
  }

  @Override
  public boolean isUserSetupAllowed() {
    return false;
  }

  /**
   * Reports every user as configured, and setRequiredActions below adds none; subclasses may
   * override configuredFor.
   */
  @Override
  public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
    return true;
  }
  
  @Override
  public void setRequiredActions(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel) {

  }
}
