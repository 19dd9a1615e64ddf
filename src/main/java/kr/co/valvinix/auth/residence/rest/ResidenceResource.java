/*
 * Exposes Keycloak realm endpoints that tie the authenticated user's verified phone number to
 * apartment units and OTP codes. The constructor authenticates the bearer token once, and every
 * endpoint except the greeting throws NotAuthorizedException when that yielded no user. The
 * complex endpoints read units, memberships and applications through the occupant-payer API before
 * listing, posting or deleting an application. The OTP endpoints send and validate codes through
 * the token-code decorator, always addressed to the caller's verified phone number. IOExceptions
 * from the API or from JSON serialization become a bare 500, and refusals become 403 with a reason
 * phrase.
 */
package kr.co.valvinix.auth.residence.rest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import kr.co.valvinix.auth.residence.credentials.data.ResidenceCredentialOtpData;
import kr.co.valvinix.auth.residence.credentials.data.ResidenceSecretOtpData;
import kr.co.valvinix.auth.residence.integrated.APTOccupantPayerApiImpl;
import kr.co.valvinix.auth.residence.integrated.APTOccupantPayerMemberPhoneNumberVerifier;
import kr.co.valvinix.auth.residence.integrated.APTOccupantPayerMemberTokenCodeDecorator;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayer;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayerApplication;
import kr.co.valvinix.auth.residence.integrated.dto.APTOccupantPayerMember;
import kr.co.valvinix.auth.residence.rest.dto.OtpMessageReceiver;
import kr.co.valvinix.auth.residence.rest.dto.OtpMessageReceiverVerifyInput;
import kr.co.valvinix.auth.residence.rest.dto.ResidentialComplex;
import kr.co.valvinix.auth.residence.rest.dto.ResidentialComplexApproveInput;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;
import net.raltaza.keycloak.phone.util.PhoneNumberFormatUtil;
import net.raltaza.keycloak.tokencode.TokenCodeService;
import net.raltaza.keycloak.tokencode.TokenCodeType;
import net.raltaza.keycloak.tokencode.exception.SendingFailure;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;

import org.jboss.logging.Logger;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.validation.Validation;
import org.keycloak.util.JsonSerialization;

public class ResidenceResource {
    private static final Logger logger = Logger.getLogger(ResidenceResource.class);

    private final KeycloakSession session;
    /**
     * The endpoints treat a null result, or a result without a user, as an unauthenticated
     * request.
     */
    private final AuthenticationManager.AuthResult auth;
    private final APTOccupantPayerApiImpl occupantPayerApi;
    private final APTOccupantPayerMemberTokenCodeDecorator tokenCodeDecorator;

    public ResidenceResource(KeycloakSession session) {
        this.session = session;
        // Runs once per resource instance, which the provider creates per request, so every
        // endpoint reads the same result.
        this.auth = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
        this.occupantPayerApi = new APTOccupantPayerApiImpl();
        // The decorator wraps whichever TokenCodeService provider the session returns and is used
        // by both OTP endpoints.
        this.tokenCodeDecorator = new APTOccupantPayerMemberTokenCodeDecorator(
            session.getProvider(TokenCodeService.class));
    }

    /**
     * Needs no token, and it answers even for anonymous callers.
     */
    @GET
    @Path(value = "")
    @Produces(MediaType.TEXT_PLAIN + "; charset=utf-8")
    public String hello() {
        String name = session.getContext().getRealm().getDisplayName();
        // Falls back to the realm's internal name, so a realm with no display name named "main"
        // yields "Hello Residence of main".
        if (name == null) {
            name = session.getContext().getRealm().getName();
        }

        return "Hello Residence of " + name;
    }

    /**
     * Both lookups are keyed only by the caller's verified phone number, and either one failing
     * with IOException fails the whole call with 500.
     */
    @GET
    @Path(value = "complexes")
    @Produces(MediaType.APPLICATION_JSON)
    public Response findResidentialComplexes() {
        if (auth == null || auth.getUser() == null) {
            throw new NotAuthorizedException("Must set a access token");
        }

        String phoneNumber = UserPhoneNumberAttributes.getVerifiedPhoneNumber(auth.getUser());
        if (phoneNumber == null) {
            throw new BadRequestException("Must has phone number");
        }

        List<APTOccupantPayer> occupantPayers;
        List<APTOccupantPayerApplication> requestedApplications;

        try {
            occupantPayers = occupantPayerApi.findOccupantPayers(phoneNumber);
            requestedApplications = occupantPayerApi.findOccupantPayerApplicationRequests(phoneNumber);
        } catch (IOException e) {
            e.printStackTrace();
            return Response.serverError().build();
        }

        // 204 is returned only when both lookups return null; empty lists still give 200 with an
        // empty JSON array.
        if (occupantPayers == null && requestedApplications == null) {
            return Response.noContent().build();
        }

        List<ResidentialComplex> residentialComplexes = new ArrayList<>();

        // Units from occupant payers come first in the response, followed by those from
        // applications, mapped by different factory methods.
        if (occupantPayers != null) {
            List<ResidentialComplex> approvedResidentialComplexes = occupantPayers
                .stream()
                .map(ResidentialComplex::valueOf)
                .collect(Collectors.toList());
            residentialComplexes.addAll(approvedResidentialComplexes);
        }

        if (requestedApplications != null) {
            List<ResidentialComplex> disapprovedResidentialComplexes = requestedApplications
                .stream()
                .map(ResidentialComplex::valueOfApplication)
                .collect(Collectors.toList());
            residentialComplexes.addAll(disapprovedResidentialComplexes);
        }

        return Response.ok(residentialComplexes, MediaType.APPLICATION_JSON_TYPE).build();
    }


    /**
     * Input fields are checked before authentication, so a malformed body from an anonymous caller
     * gets 400 rather than 401.
     */
    @POST
    @NoCache
    @Path(value = "complexes")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response approveResidentialComplex(ResidentialComplexApproveInput input) {
        if (input == null) {
            throw new BadRequestException("Wrong parameters");
        }

        if (input.getComplexCode() == null) {
            throw new BadRequestException("Must inform a complex code");
        }

        if (input.getBuildingNo() == null) {
            throw new BadRequestException("Must inform a building no");
        }

        if (input.getUnitNo() == null) {
            throw new BadRequestException("Must inform a unit no");
        }

        UserModel user;
        // The assignment inside the condition captures the user for the user id and first name
        // sent with the application.
        if (auth == null || (user = auth.getUser()) == null) {
            throw new NotAuthorizedException("Must set a access token");
        }
        
        String phoneNumber = UserPhoneNumberAttributes.getVerifiedPhoneNumber(user);
        if (phoneNumber == null) {
            throw new BadRequestException("Must has phone number");
        }

        APTOccupantPayerApplication occupantPayerApplication;

        // The checks run in a fixed order: the unit must exist, the caller must not already be a
        // member, and no earlier application may be approved or pending; only then is an
        // application posted.
        try {
            APTOccupantPayer occupantPayer = occupantPayerApi.getOccupantPayerByComplex(
                input.getComplexCode(),
                input.getBuildingNo(),
                input.getUnitNo());
            if (occupantPayer == null) {
                return Response.status(403, "Not found occupantPayer").build();
            }

            List<APTOccupantPayerMember> occupantPayerMembers = occupantPayerApi.getOccupantPayerMembers(
                occupantPayer.getOccupantCode(),
                occupantPayer.getPayerCode());
            // Membership is decided by the caller's verified phone number against the unit's
            // member list.
            if (APTOccupantPayerMemberPhoneNumberVerifier.isMember(occupantPayerMembers, phoneNumber)) {
                return Response.status(403, "Already member").build();
            }

            APTOccupantPayerApplication preOccupantPayerApplication = occupantPayerApi.getOccupantPayerApplication(
                input.getComplexCode(),
                input.getBuildingNo(),
                input.getUnitNo(),
                phoneNumber);
            // The status comparison ignores case, and an earlier application in any other status,
            // such as disapproved, lets the caller apply again.
            if (preOccupantPayerApplication != null && preOccupantPayerApplication.getStat() != null) {
                if (preOccupantPayerApplication.getStat().equalsIgnoreCase(APTOccupantPayerApplication.STAT_APPROVE)
                    || preOccupantPayerApplication.getStat().equalsIgnoreCase(
                    APTOccupantPayerApplication.STAT_REQUEST)) {
                    return Response.status(403, "Already approved or requested").build();
                }
            }

            // The logged JSON holds only the input fields; the phone number and user id sent below
            // are not in it.
            logger.info(String.format("Approve residential complex to %s", JsonSerialization.writeValueAsString(input)));

            // The applicant name is the Keycloak first name, and isHead is passed as sent, so it
            // may be null.
            occupantPayerApplication = occupantPayerApi.postOccupantPayerApplication(
                input.getComplexCode(),
                input.getBuildingNo(),
                input.getUnitNo(),
                input.getIsHead(),
                user.getFirstName(),
                phoneNumber,
                user.getId());
        } catch (IOException e) {
            e.printStackTrace();
            return Response.serverError().build();
        }

        // A null result from the API is reported as 204 instead of a body.
        if (occupantPayerApplication == null) {
            return Response.noContent().build();
        }

        ResidentialComplex response = ResidentialComplex.valueOfApplication(occupantPayerApplication);

        return Response.ok(response, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @PUT
    @NoCache
    @Path(value = "complexes")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response disapproveResidentialComplex(ResidentialComplexApproveInput input) {
        if (input == null) {
            throw new BadRequestException("Wrong parameters");
        }

        if (input.getComplexCode() == null) {
            throw new BadRequestException("Must inform a complex code");
        }

        if (input.getBuildingNo() == null) {
            throw new BadRequestException("Must inform a building no");
        }

        if (input.getUnitNo() == null) {
            throw new BadRequestException("Must inform a unit no");
        }


        UserModel user;
        if (auth == null || (user = auth.getUser()) == null) {
            throw new NotAuthorizedException("Must set a access token");
        }

        String phoneNumber = UserPhoneNumberAttributes.getVerifiedPhoneNumber(user);
        if (phoneNumber == null) {
            throw new BadRequestException("Must has phone number");
        }

        APTOccupantPayerApplication occupantPayerApplication;

        try {
            APTOccupantPayer occupantPayer = occupantPayerApi.getOccupantPayerByComplex(
                input.getComplexCode(),
                input.getBuildingNo(),
                input.getUnitNo());
            if (occupantPayer == null) {
                return Response.status(403, "Not found occupantPayer").build();
            }

            List<APTOccupantPayerMember> occupantPayerMembers = occupantPayerApi.getOccupantPayerMembers(
                occupantPayer.getOccupantCode(),
                occupantPayer.getPayerCode());
            if (APTOccupantPayerMemberPhoneNumberVerifier.isMember(occupantPayerMembers, phoneNumber)) {
                return Response.status(403, "Already member").build();
            }

            APTOccupantPayerApplication preOccupantPayerApplication = occupantPayerApi.getOccupantPayerApplication(
                input.getComplexCode(),
                input.getBuildingNo(),
                input.getUnitNo(),
                phoneNumber);
            // Unlike the POST, an existing application with a status is required here, and its
            // absence is a 403.
            if (preOccupantPayerApplication == null || preOccupantPayerApplication.getStat() == null) {
                return Response.status(403, "Not found OccupantPayer").build();
            }

            // These comparisons are case-sensitive, while the POST compares statuses ignoring
            // case, so only an exact status string blocks deletion here.
            if (preOccupantPayerApplication.getStat().contentEquals(APTOccupantPayerApplication.STAT_APPROVE)) {
                return Response.status(403, "Already approved").build();
            }

            if (preOccupantPayerApplication.getStat().contentEquals(APTOccupantPayerApplication.STAT_DISAPPROVE)) {
                return Response.status(403, "Already disapproved").build();
            }

            logger.info(String.format("Disapprove residential complex to %s", JsonSerialization.writeValueAsString(
                input)));

            // Deletion goes by the application id found above, so it only removes the application
            // that belongs to this caller's phone number.
            occupantPayerApplication = occupantPayerApi.deleteOccupantPayerApplication(preOccupantPayerApplication.getId());
        } catch (IOException e) {
            e.printStackTrace();
            return Response.serverError().build();
        }

        if (occupantPayerApplication == null) {
            return Response.noContent().build();
        }

        ResidentialComplex response = ResidentialComplex.valueOfApplication(occupantPayerApplication);

        return Response.ok(response, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @POST
    @NoCache
    @Path(value = "otp-sms/receiver")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response verifyOtpSmsReceiver(OtpMessageReceiverVerifyInput input) {
        if (input == null) {
            throw new BadRequestException("Wrong parameters");
        }

        if (input.getComplexCode() == null) {
            throw new BadRequestException("Must inform a complex code");
        }

        if (input.getBuildingNo() == null) {
            throw new BadRequestException("Must inform a building no");
        }

        if (input.getUnitNo() == null) {
            throw new BadRequestException("Must inform a unit no");
        }

        if (auth == null || auth.getUser() == null) {
            throw new NotAuthorizedException("Must set a access token");
        }

        APTOccupantPayerMember occupantPayerMember;

        try {
            logger.info(String.format("Request otp validating %s code to %s",
                TokenCodeType.OTP.getLabel(),
                JsonSerialization.writeValueAsString(input)));

            occupantPayerMember = occupantPayerApi.getOccupantPayerHeadWithPhoneNumber(
                input.getComplexCode(),
                input.getBuildingNo(),
                input.getUnitNo());
        } catch (IOException e) {
            e.printStackTrace();
            return Response.serverError().build();
        }

        // No head member for the unit gives 204.
        if (occupantPayerMember == null) {
            return Response.noContent().build();
        }

        OtpMessageReceiver response = OtpMessageReceiver
            .builder()
            .name(occupantPayerMember.getName())
            .phoneNumber(PhoneNumberFormatUtil.maskPhoneNumber(occupantPayerMember.getPhoneNumber()))
            .build();

        return Response.ok(response, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @POST
    @NoCache
    @Path(value = "otp-sms")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response requestOtpSms(ResidenceCredentialOtpData credentialData) {
        // The occupant, payer and complex codes are rejected when empty, but the building and unit
        // numbers only when null.
        if (credentialData == null) {
            throw new BadRequestException("Wrong parameters");
        }

        if (Validation.isEmpty(credentialData.getOccupantCode())) {
            throw new BadRequestException("Must inform a occupant code");
        }

        if (Validation.isEmpty(credentialData.getPayerCode())) {
            throw new BadRequestException("Must inform a payer code");
        }

        if (Validation.isEmpty(credentialData.getComplexCode())) {
            throw new BadRequestException("Must inform a complex code");
        }
        
        if (credentialData.getBuildingNo() == null) {
            throw new BadRequestException("Must inform a building no");
        }

        if (credentialData.getUnitNo() == null) {
            throw new BadRequestException("Must inform a unit no");
        }

        if (auth == null || auth.getUser() == null) {
            throw new NotAuthorizedException("Must set a access token");
        }

        String phoneNumber = UserPhoneNumberAttributes.getVerifiedPhoneNumber(auth.getUser());
        if (phoneNumber == null) {
            throw new BadRequestException("Must has phone number");
        }

        // Overwrites any phone number in the body with the verified one, so the serialized payload
        // below always carries the caller's own number.
        credentialData.setPhoneNumber(phoneNumber);

        // Every path that reaches the response assigns this from sendCode, because both catch
        // blocks return early.
        int tokenExpiresIn = -1;
          
          try {
              logger.info(String.format("Request otp validating %s code to %s",
                      TokenCodeType.OTP.getLabel(),
                      JsonSerialization.writeValueAsString(credentialData)));

              // The code goes to the caller's verified phone number under the "residence" purpose,
              // with the credential data as a JSON payload for later validation.
              tokenExpiresIn = tokenCodeDecorator.sendCode(
                      phoneNumber,
                      TokenCodeType.OTP,
                      "residence",
                      JsonSerialization.writeValueAsString(credentialData));
          } catch (SendingFailure e) {
              e.printStackTrace();
              return Response.status(e.getStatusCode(), e.getErrorMessage()).build();
          } catch (IOException e) {
            e.printStackTrace();
            return Response.serverError().build();
          }

        // Built by hand as JSON, so an expiry of 300 gives {"expiresIn":300}.
        String response = String.format("{\"expiresIn\":%s}", tokenExpiresIn);

        return Response.ok(response, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @PUT
    @NoCache
    @Path(value = "otp-sms")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateOtpSms(ResidenceSecretOtpData secretData) {
        if (secretData == null) {
            throw new BadRequestException("Wrong parameters");
        }

        // isBlank also rejects codes made only of whitespace.
        if (Validation.isBlank(secretData.getCode())) {
            throw new BadRequestException("Must inform a code");
        }

        if (auth == null || auth.getUser() == null) {
            throw new NotAuthorizedException("Must set a access token");
        }

        String phoneNumber = UserPhoneNumberAttributes.getVerifiedPhoneNumber(auth.getUser());
        if (phoneNumber == null) {
            throw new BadRequestException("Must has phone number");
        }

        boolean validated = false;

        try {
            // The submitted code is a secret, so it is kept out of the log
            logger.info(String.format("Requested otp validation %s code",
                TokenCodeType.OTP.getLabel()));

            // Validation is keyed by the same phone number and "residence" purpose that sendCode
            // used, and it receives the user so the decorator can act on that account.
            validated = tokenCodeDecorator.validateCode(
                phoneNumber,
                secretData.getCode(),
                TokenCodeType.OTP,
                "residence",
                JsonSerialization.writeValueAsString(secretData),
                auth.getUser());
        } catch (ValidatingFailure e) {
            e.printStackTrace();
            return Response.status(e.getStatusCode(), e.getErrorMessage()).build();
        } catch (IOException e) {
            e.printStackTrace();
            return Response.serverError().build();
        }

        // Reports the outcome as JSON, for example {"validated":false}, with status 200 whenever
        // validation completed without an exception.
        String response = String.format("{\"validated\":%s}", validated);

        return Response.ok(response, MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Wraps Predicate.negate so that a method reference can be negated inline, as in
     * not(String::isEmpty).
     */
    public static <T> Predicate<T> not(Predicate<T> t) {
        return t.negate();
    }
}
