/*
 * REST endpoints for phone identification, with an unauthenticated greeting, an SMS OTP send on
 * POST and an OTP check on PUT. The send first checks the input and rejects subscribers under the
 * age limit. It then hands the whole request, serialized to JSON, to the session's
 * TokenCodeService through a FirmBankingIdentificationTokenCodeDelegator. The check passes the
 * phone number, code and current bearer-token user to the same service and type, under the same
 * "phone-identification" key. Failures from the service become HTTP responses carrying that
 * failure's status and message.
 */
package kr.co.valvinix.auth.identification.rest;

import java.io.IOException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import kr.co.valvinix.auth.identification.credentials.data.PhoneIdentificationOtpCredentialData;
import kr.co.valvinix.auth.identification.credentials.data.PhoneIdentificationOtpSecretData;
import kr.co.valvinix.auth.identification.integrated.FirmBankingIdentificationTokenCodeDelegator;

import net.raltaza.keycloak.phone.util.BirthDateUtils;
import net.raltaza.keycloak.tokencode.TokenCodeService;
import net.raltaza.keycloak.tokencode.TokenCodeType;
import net.raltaza.keycloak.tokencode.exception.SendingFailure;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;

import org.jboss.logging.Logger;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.keycloak.models.KeycloakSession;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.validation.Validation;
import org.keycloak.util.JsonSerialization;

public class IdentificationResource {
    private static final Logger logger = Logger.getLogger(IdentificationResource.class);

    private final KeycloakSession session;

    /**
     * Result of bearer-token authentication for this request, possibly null; only checkOtpSms
     * reads it, to attach the user to the validation.
     */
    private final AuthenticationManager.AuthResult auth;

    public IdentificationResource( KeycloakSession session ) {
        this.session = session;
        // Authenticates once at construction, and the provider builds a new resource on each
        // getResource call.
        this.auth = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN+"; charset=utf-8")
    @Path("")
    public String hello() {
        String name = session.getContext().getRealm().getDisplayName();
        // Realms without a display name fall back to their internal name.
        if (name == null)
            name = session.getContext().getRealm().getName();
        return "Hello Phone Identification of " + name;
    }

    @POST
    @NoCache
    @Path("otp-sms")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response sendOtpSms(PhoneIdentificationOtpCredentialData credentialData) {
        if (credentialData == null) {
            throw new BadRequestException("Wrong parameters");
        }

        if (Validation.isEmpty(credentialData.getPhoneNumber())) {
            throw new BadRequestException("Must inform a phone number");
        }
        if (Validation.isEmpty(credentialData.getMobileNetworkOperator())) {
            throw new BadRequestException("Must inform a mobile network operator");
        }
        if (Validation.isEmpty(credentialData.getSubscriberName())) {
            throw new BadRequestException("Must inform a subscriber name");
        }
        if (Validation.isEmpty(credentialData.getNationalIdentificationNumber())) {
            throw new BadRequestException("Must inform a national identification number");
        }
        // This guard makes the substring below safe, since fewer than six characters would make
        // substring(0, 6) throw.
        if (credentialData.getNationalIdentificationNumber().length() < 6) {
            throw new BadRequestException("Wrong national identification number");
        }

        // The first six characters are read as the birth date, for example "900101" from
        // "9001011234567".
        String birthDate = credentialData.getNationalIdentificationNumber().substring(0, 6);
        if (BirthDateUtils.underMinAgeLimit(birthDate)) {
            // Under-age callers get a 403 with reason "minimum_age_limit" rather than an
            // exception.
            return Response.status(Response.Status.FORBIDDEN.getStatusCode(), "minimum_age_limit").build();
        }

        int tokenExpiresIn;
        try {
            logger.info(String.format("Request otp sending %s code to %s", TokenCodeType.OTP.getLabel(), credentialData.getPhoneNumber()));
            TokenCodeService tokenCodeService = session.getProvider(TokenCodeService.class);
            // The full credential data travels as a JSON payload so the delegator can use the
            // carrier, name and identity number; the return value is the code's expiry.
            tokenExpiresIn = tokenCodeService.sendCode(
                    credentialData.getPhoneNumber(),
                    TokenCodeType.OTP,
                    "phone-identification",
                    JsonSerialization.writeValueAsString(credentialData),
                    new FirmBankingIdentificationTokenCodeDelegator()
            );
        } catch (SendingFailure e) {
            e.printStackTrace();
            // The failure's own status code and message are passed to the client.
            return Response.status(e.getStatusCode(), e.getErrorMessage()).build();
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException here comes from JSON serialization and maps to a 500.
            return Response.serverError().build();
        }

        // For example, an expiry of 180 yields {"expiresIn":180}.
        String response = String.format("{\"expiresIn\":%s}", tokenExpiresIn);
        return Response.ok(response, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @PUT
    @NoCache
    @Path("otp-sms")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkOtpSms(PhoneIdentificationOtpSecretData secretData) {
        if (secretData == null) {
            throw new BadRequestException("Wrong parameters");
        }

        // This uses isBlank, so whitespace-only values are also rejected here, unlike the isEmpty
        // checks in sendOtpSms.
        if (Validation.isBlank(secretData.getPhoneNumber())) {
            throw new BadRequestException("Must inform a phone number");
        }
        if (Validation.isBlank(secretData.getCode())) {
            throw new BadRequestException("Must inform a code");
        }

        boolean validated;
        try {
            logger.info(String.format("Requested otp validation %s code to %s", TokenCodeType.OTP.getLabel(), secretData.getPhoneNumber()));
            TokenCodeService tokenCodeService = session.getProvider(TokenCodeService.class);
            validated = tokenCodeService.validateCode(
                    secretData.getPhoneNumber(),
                    secretData.getCode(),
                    TokenCodeType.OTP,
                    "phone-identification",
                    JsonSerialization.writeValueAsString(secretData),
                    this.auth != null ? this.auth.getUser() : null,
                    new FirmBankingIdentificationTokenCodeDelegator()
            );
        } catch (ValidatingFailure e) {
            e.printStackTrace();
            return Response.status(e.getStatusCode(), e.getErrorMessage()).build();
        } catch (IOException e) {
            e.printStackTrace();
            return Response.serverError().build();
        }

        // Produces {"validated":true} or {"validated":false}; a rejected code that throws
        // ValidatingFailure instead returns that failure's status.
        String response = String.format("{\"validated\":%s}", validated);
        return Response.ok(response, MediaType.APPLICATION_JSON_TYPE).build();
    }
}
