/*
 * Serves bank account check endpoints for the user named by the bearer token, which is resolved
 * once when the resource is built. A POST to holder-name takes an account and holder name, adds
 * the user's verified phone number, passes them to a holder-name verifier and answers
 * {"verified":...}. A POST to ars-call also adds the first six characters of the national
 * identification number from the user's phone identification credential. It then hands the
 * serialized data to the TokenCodeService with the ARS delegator and answers {"expiresIn":...}. A
 * PUT to ars-call asks that service to validate, using the same "bank-account" argument, and
 * answers {"validated":...}.
 */
package kr.co.valvinix.auth.bankaccount.rest;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import java.io.IOException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import kr.co.valvinix.auth.bankaccount.credentials.data.BankAccountArsCredentialData;
import kr.co.valvinix.auth.bankaccount.credentials.data.BankAccountArsSecretData;
import kr.co.valvinix.auth.bankaccount.credentials.data.BankAccountHolderNameCredentialData;
import kr.co.valvinix.auth.bankaccount.integrated.FirmBankingBankAccountArsTokenCodeDelegator;
import kr.co.valvinix.auth.bankaccount.integrated.FirmBankingBankAccountHolderNameVerifier;
import kr.co.valvinix.auth.identification.credentials.PhoneIdentificationCredentialModel;
import kr.co.valvinix.auth.identification.credentials.PhoneIdentificationCredentialProvider;
import kr.co.valvinix.auth.identification.credentials.data.PhoneIdentificationOtpCredentialData;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;
import net.raltaza.keycloak.tokencode.TokenCodeService;
import net.raltaza.keycloak.tokencode.TokenCodeType;
import net.raltaza.keycloak.tokencode.exception.SendingFailure;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;

import org.jboss.logging.Logger;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.validation.Validation;
import org.keycloak.util.JsonSerialization;

public class BankAccountResource {
  private static final Logger logger = Logger.getLogger(BankAccountResource.class);
  private final KeycloakSession session;
  /**
   * Null, or without a user, when the request has no usable bearer token; each endpoint checks
   * this before it touches the user.
   */
  private final AuthenticationManager.AuthResult auth;

  public BankAccountResource(KeycloakSession session) {
    this.session = session;
    // The result is only stored here and checked by each endpoint, so building the resource does
    // not itself reject an unauthenticated request.
    this.auth = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
  }

  @POST
  @NoCache
  @Path("holder-name")
  @Consumes(APPLICATION_JSON)
  @Produces(APPLICATION_JSON)
  public Response verifyHolderName(BankAccountHolderNameCredentialData credentialData) {
    // The body checks run before the token check, so a request with a bad body and no token gets
    // 400 rather than 401.
    if (credentialData == null) {
      throw new BadRequestException("Wrong parameters");
    }
    if (Validation.isEmpty(credentialData.getBankCode())) {
      throw new BadRequestException("Must inform a bank code");
    }
    if (Validation.isEmpty(credentialData.getBankAccountCode())) {
      throw new BadRequestException("Must inform a bank account code");
    }
    if (Validation.isEmpty(credentialData.getHolderName())) {
      throw new BadRequestException("Must inform a holder name");
    }
    if (auth == null || auth.getUser() == null) {
      throw new NotAuthorizedException("Must set a access token");
    }

    // Only the account's verified number is used; setPhoneNumber below overwrites any phone number
    // the request body carried.
    String phoneNumber = UserPhoneNumberAttributes.getVerifiedPhoneNumber(auth.getUser());
    if (phoneNumber == null) {
      throw new BadRequestException("Must has phone number");
    }
    credentialData.setPhoneNumber(phoneNumber);

    boolean verified = false;
    try {
      FirmBankingBankAccountHolderNameVerifier nameVerifier = new FirmBankingBankAccountHolderNameVerifier();
      verified = nameVerifier.verify(credentialData, credentialData.getHolderName());
    } catch (ValidatingFailure e) {
      // A verifier failure is printed to stderr and answered with a bare 500 that has no body.
      e.printStackTrace();
      return Response.serverError().build();
    }

    // The boolean is formatted straight into the JSON text; for example, true gives
    // {"verified":true}.
    String response = String.format("{\"verified\":%s}", verified);
    return Response.ok(response, MediaType.APPLICATION_JSON_TYPE).build();
  }

  @POST
  @NoCache
  @Path("ars-call")
  @Consumes(APPLICATION_JSON)
  @Produces(APPLICATION_JSON)
  public Response requestArsCall(BankAccountArsCredentialData credentialData) {
    // Checks the same fields as verifyHolderName, and also needs a stored phone identification
    // credential with data.
    if (credentialData == null) {
      throw new BadRequestException("Wrong parameters");
    }
    if (Validation.isEmpty(credentialData.getBankCode())) {
      throw new BadRequestException("Must inform a bank code");
    }
    if (Validation.isEmpty(credentialData.getBankAccountCode())) {
      throw new BadRequestException("Must inform a bank account code");
    }
    if (Validation.isEmpty(credentialData.getHolderName())) {
      throw new BadRequestException("Must inform a holder name");
    }
    if (auth == null || auth.getUser() == null) {
      throw new NotAuthorizedException("Must set a access token");
    }

    String phoneNumber = UserPhoneNumberAttributes.getVerifiedPhoneNumber(auth.getUser());
    if (phoneNumber == null) {
      throw new BadRequestException("Must has phone number");
    }
    credentialData.setPhoneNumber(phoneNumber);

    // Looks the provider up under the same "phone-identification-cred" id that
    // PhoneIdentificationOtpValidation.getCredentialProvider uses.
    PhoneIdentificationCredentialProvider phoneIdentificationCredentialProvider = (PhoneIdentificationCredentialProvider) session.getProvider(CredentialProvider.class, "phone-identification-cred");
    PhoneIdentificationCredentialModel phoneIdentificationCredential = phoneIdentificationCredentialProvider.getCredential(session.getContext().getRealm(), auth.getUser());
    if (phoneIdentificationCredential == null || phoneIdentificationCredential.getCredentialData() == null) {
      throw new BadRequestException("Must has phone identification credential");
    }

    int tokenExpiresIn;
    try {
      // valueOf parses the stored JSON; a parse error is a Jackson JsonProcessingException, which
      // is an IOException, so it ends in the 500 branch below.
      PhoneIdentificationOtpCredentialData phoneIdentificationOtpCredentialData = PhoneIdentificationOtpCredentialData.valueOf(phoneIdentificationCredential.getCredentialData());
      if (phoneIdentificationOtpCredentialData.getNationalIdentificationNumber() == null) {
        throw new BadRequestException("Must has national identification number");
      }
      // Values shorter than six characters are rejected, so the substring below cannot throw; a
      // 13-character value keeps its first six.
      if (phoneIdentificationOtpCredentialData.getNationalIdentificationNumber().length() < 6) {
        throw new BadRequestException("National identification number format is wrong");
      }
      credentialData.setNationalIdentificationNumber(phoneIdentificationOtpCredentialData.getNationalIdentificationNumber().substring(0, 6));

      logger.info(String.format("Request otp sending %s code to %s",
          TokenCodeType.OTP.getLabel(),
          credentialData.getPhoneNumber()));
      FirmBankingBankAccountArsTokenCodeDelegator tokenCodeDelegator = new FirmBankingBankAccountArsTokenCodeDelegator();
      // The serialized request data, now carrying the phone number and the six-character prefix,
      // goes to the service along with the delegator, and the int the service returns becomes
      // expiresIn.
      tokenExpiresIn = session.getProvider(TokenCodeService.class).sendCode(
          credentialData.getPhoneNumber(),
          TokenCodeType.OTP,
          "bank-account",
          JsonSerialization.writeValueAsString(credentialData),
          tokenCodeDelegator);
    } catch (SendingFailure se) {
      se.printStackTrace();
      // The failure's own status code and message are passed through to the client unchanged.
      return Response.status(se.getStatusCode(), se.getErrorMessage()).build();
    } catch (IOException e) {
      e.printStackTrace();
      return Response.serverError().build();
    }
    String response = String.format("{\"expiresIn\":%s}", tokenExpiresIn);
    return Response.ok(response, MediaType.APPLICATION_JSON_TYPE).build();
  }

  @PUT
  @NoCache
  @Path("ars-call")
  @Consumes(APPLICATION_JSON)
  @Produces(APPLICATION_JSON)
  public Response validateArsCall() {
    // Takes no request body, so only the bearer token and the user's verified phone number are
    // needed.
    if (auth == null || auth.getUser() == null) {
      throw new NotAuthorizedException("Must set a access token");
    }

    String phoneNumber = UserPhoneNumberAttributes.getVerifiedPhoneNumber(auth.getUser());
    if (phoneNumber == null) {
      throw new BadRequestException("Must has phone number");
    }

    // The secret data is built with no fields set, and the same JSON is both logged and sent for
    // validation.
    BankAccountArsSecretData secretData = BankAccountArsSecretData.builder()
        .build();
    boolean validated;
    try {
      logger.info(String.format("Requested otp validation %s code to %s",
          TokenCodeType.OTP.getLabel(),
          JsonSerialization.writeValueAsString(secretData)));
      FirmBankingBankAccountArsTokenCodeDelegator tokenCodeDelegator = new FirmBankingBankAccountArsTokenCodeDelegator();
      // Passes the literal "no_code" in place of a user-entered code, together with the phone
      // number, the "bank-account" argument used when sending, and the current user; the boolean
      // the service returns becomes validated.
      validated = session.getProvider(TokenCodeService.class).validateCode(phoneNumber,
          "no_code",
          TokenCodeType.OTP,
          "bank-account",
          JsonSerialization.writeValueAsString(secretData),
          auth.getUser(),
          tokenCodeDelegator);
    } catch (ValidatingFailure vf) {
      vf.printStackTrace();
      // The failure's status code and message are passed through; a serialization error gives a
      // bare 500 instead.
      return Response.status(vf.getStatusCode(), vf.getErrorMessage()).build();
    } catch (IOException e) {
      e.printStackTrace();
      return Response.serverError().build();
    }
    String response = String.format("{\"validated\":%s}", validated);
    return Response.ok(response, MediaType.APPLICATION_JSON_TYPE).build();
  }
}
