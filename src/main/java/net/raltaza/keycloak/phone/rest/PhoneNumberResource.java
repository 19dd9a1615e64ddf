/*
 * Exposes realm-scoped REST endpoints that send messages or one-time codes to phone numbers and
 * users, and that check codes entered back. Each instance authenticates its request's bearer token
 * once, in the constructor. sendMessage requires that result, the OTP send endpoints ignore it,
 * and checkOtpSms passes the user along when present. Sending and validation are handed to the
 * TokenCodeService provider taken from the session, with "phone-number" as the credential kind and
 * the request's phone data serialized to JSON as credential data. The otp endpoint tries a push
 * notification to a known user and falls back to the otp-sms path.
 */
package net.raltaza.keycloak.phone.rest;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;
import net.raltaza.keycloak.phone.credentials.PhoneNumberCredentialModel;
import net.raltaza.keycloak.phone.credentials.data.PhoneNumberOtpCredentialData;
import net.raltaza.keycloak.phone.credentials.data.PhoneNumberOtpSecretData;
import net.raltaza.keycloak.phone.rest.dto.OtpMessageSendBundleClaim;
import net.raltaza.keycloak.phone.rest.dto.OtpMessageSendBundleResult;
import net.raltaza.keycloak.phone.rest.dto.OtpMessageSendResult;
import net.raltaza.keycloak.tokencode.TokenCodeService;
import net.raltaza.keycloak.tokencode.TokenCodeType;
import net.raltaza.keycloak.tokencode.exception.SendingFailure;
import net.raltaza.keycloak.tokencode.exception.ValidatingFailure;
import net.raltaza.keycloak.tokencode.relay.Link;
import net.raltaza.keycloak.tokencode.relay.MediaType;
import net.raltaza.keycloak.tokencode.relay.Message;

import org.jboss.logging.Logger;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.validation.Validation;
import org.keycloak.util.JsonSerialization;

/**
 * REST endpoints for sending and validating phone number OTP codes and messages
 */
public class PhoneNumberResource {
    
    /**
     * Equals 43200 (12 × 60 × 60). Only sendMessage passes it, as the last argument of sendCode;
     * the otp and otp-sms paths use the overload without it.
     */
    public static final int OTP_SAFE_EXPIRES_IN = 12 * 60 * 60; // safe 12 hours

    private static final Logger logger = Logger.getLogger(PhoneNumberResource.class);

    private final KeycloakSession session;

    /**
     * Result of bearer-token authentication for this request. It may be null, so each use checks
     * it first.
     */
    private final AuthenticationManager.AuthResult auth;

    public PhoneNumberResource(KeycloakSession session) {
        this.session = session;
        // Authentication runs once here, when the resource is created, so all endpoints of the
        // instance share the same result.
        auth = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
    }

    @GET
    @Path("")
    @Produces(javax.ws.rs.core.MediaType.TEXT_PLAIN + "; charset=utf-8")
    public String hello() {
        // Prefers the realm's display name and falls back to its internal name when none is set.
        String name = session.getContext().getRealm().getDisplayName();
        if (name == null) {
            name = session.getContext().getRealm().getName();
        }

        return "Hello Phone Number of " + name;
    }

    /**
     * Send messages or token codes to the receivers of the claims
     * @param params
     */
    @POST
    @NoCache
    @Path("message")
    @Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response sendMessage(OtpMessageSendBundleClaim params) {
        
        // A missing body, or a body without a claims list, is rejected before authentication is
        // checked.
        if (
            params == null
            || params.getClaims() == null
        ) {
            throw new BadRequestException("Wrong parameters");
        }

        // Only this endpoint, and otp-safe which delegates here, demands an authenticated user. A
        // token that resolves to no user is refused too.
        if (auth == null || auth.getUser() == null) {
            throw new NotAuthorizedException("Must set a access token");
        }

        // Atomic counters are used because lambdas can only capture effectively final locals. The
        // second map step fills them as the stream is collected.
        AtomicInteger successCount = new AtomicInteger();
        AtomicInteger failureCount = new AtomicInteger();

        // Claims with no receiver, or with a receiver that has neither a phone number nor a user
        // id, are dropped here and appear in neither the results nor the counts.
        List<OtpMessageSendResult> results = params.getClaims().stream()
            .filter(claim -> claim.getTo() != null)
            .filter(claim -> (
                claim.getTo().getPhoneNumber() != null
                || claim.getTo().getUserId() != null))
            .map(claim -> {
                UserModel user = null;
                var receiver = claim.getTo();
                // Lookup by user id wins. The phone number is only used to find a user when the id
                // is absent or matches nobody in this realm.
                if (receiver.getUserId() != null) {
                    user = session.users().getUserById(session.getContext().getRealm(), receiver.getUserId());
                }

                if (
                    user == null
                    && receiver.getPhoneNumber() != null
                ) {
                    user = UserPhoneNumberAttributes.findUserByPhone(session, session.getContext().getRealm(), receiver.getPhoneNumber());
                }

                // A disabled user is reported as a failed result instead of being contacted
                // through any media type.
                if (user != null && !user.isEnabled()) {
                    logger.warn(String.format("Receiver(id=%s, username=%s) is not enabled", user.getId(), user.getUsername()));
                    return OtpMessageSendResult.builder()
                        .principal(claim.getPrincipal())
                        .error("Receiver is not enabled")
                        .sent(false)
                        .build();
                }

                var userName = receiver.getUserName();

                var phoneNumber = receiver.getPhoneNumber();
                // Once a user is known, the claim's userName and phone number are replaced by the
                // user's first name and verified phone number. A user without a verified number
                // therefore fails at the next check, even if the claim gave a number.
                if (user != null) {
                    userName = user.getFirstName();
                    phoneNumber = UserPhoneNumberAttributes.getVerifiedPhoneNumber(user);
                }
                
                // Every media type needs this value, either as the address or for the credential
                // data and dictionary, so its absence ends the claim here.
                if (phoneNumber == null) {
                    return OtpMessageSendResult.builder()
                        .principal(claim.getPrincipal())
                        .error("Receiver's phoneNumber is necessary")
                        .sent(false)
                        .build();
                }
                
                // The credential data pairs the resolved phone number with the country code from
                // the claim, not from the user.
                String credentialDataStr = null;
                try {
                    var credentialData = PhoneNumberOtpCredentialData
                        .builder()
                            .phoneNumber(phoneNumber)
                            .phoneCountryCode(claim.getTo().getPhoneCountryCode())
                        .build();

                    credentialDataStr = JsonSerialization.writeValueAsString(credentialData);
                } catch (IOException e) {
                    // A serialization failure yields a not-sent result with no error text.
                    e.printStackTrace();
                    return OtpMessageSendResult.builder()
                        .principal(claim.getPrincipal())
                        .sent(false)
                        .build();
                }

                // A single targetType replaces the claim's mediaTypes list, so only that one type
                // is tried; the input claim object itself is changed.
                if (claim.getTargetType() != null) {
                    claim.setMediaTypes(Arrays.asList(claim.getTargetType()));
                }
                
                if (claim.getMediaTypes() != null) {
                    // Media types are tried in list order, and the first that succeeds returns the
                    // result. For example, [PUSH_NOTIFICATION, SMS] for a receiver that matched no
                    // user skips push and sends SMS to the phone number.
                    for (MediaType mediaType: claim.getMediaTypes()) {
                        String toAddress = phoneNumber;
                        // Push notifications are addressed by user id; every other media type is
                        // addressed by phone number.
                        if (mediaType == MediaType.PUSH_NOTIFICATION) {
                            // cannot send push notification if user is null
                            if (user == null) {
                                continue;
                            }

                            toAddress = user.getId();
                        } 

                        // The link is copied field by field into the relay's own Link type.
                        // Without a claim link the message carries none.
                        Link link = null;
                        if (claim.getLink() != null) {
                            link = Link
                                .builder()
                                    .url(claim.getLink().getUrl())
                                    .fallback(claim.getLink().getFallback())
                                    .app(claim.getLink().getApp())
                                    .button(claim.getLink().getButton())
                                .build();
                        }

                        // Built anew for each media type. The $to.userName and $to.phoneNumber
                        // dictionary entries are added from the values resolved above before
                        // macro() is applied.
                        Message msg = Message
                            .builder()
                                .principal(claim.getPrincipal())
                                .topic(claim.getTopic())
                                .title(claim.getTitle())
                                .body(claim.getBody())
                                .link(link)
                                .template(claim.getTemplate())
                                .data(claim.getData())
                                .posting(true)
                            .build()
                                .putDictionary("$to.userName", userName)
                                .putDictionary("$to.phoneNumber", phoneNumber)
                            .macro();

                        try {
                            logger.info(String.format("Request %s(%s) sending code to %s by %s %s", "phone-number", claim.getTokenCodeType() != null ? claim.getTokenCodeType() : "plain", toAddress, mediaType.name(), credentialDataStr));
                            // With a token code type, a code is issued through sendCode, keyed by
                            // the phone number and the claim's ticket. Without one, the message
                            // goes out through sendMessage.
                            if (claim.getTokenCodeType() != null) {
                                final int expiresIn = session.getProvider(TokenCodeService.class).sendCode(
                                    PhoneNumberCredentialModel.getUri(phoneNumber, claim.getTicket()),
                                    toAddress,
                                    claim.getTokenCodeType(),
                                    mediaType,
                                    "phone-number",
                                    credentialDataStr,
                                    msg,
                                    OTP_SAFE_EXPIRES_IN
                                );

                                // A non-positive expiry counts as not sent, and the loop moves on
                                // to the next media type.
                                final boolean sent = expiresIn > 0;
                                if (sent) {
                                    return OtpMessageSendResult.builder()
                                        .principal(claim.getPrincipal())
                                        .expiresIn(expiresIn)
                                        .usedMediaType(mediaType)
                                        .sent(sent)
                                        .build();
                                }
                            } else {
                                final boolean sent = session.getProvider(TokenCodeService.class).sendMessage(
                                    toAddress,
                                    mediaType,
                                    msg
                                );

                                // Success returns at once. Unlike the code path, this result
                                // carries no expiresIn.
                                if (sent) {
                                    return OtpMessageSendResult.builder()
                                        .principal(claim.getPrincipal())
                                        .usedMediaType(mediaType)
                                        .sent(sent)
                                        .build();
                                }
                            }

                            // Reached when the provider reported no success. A SendingFailure,
                            // caught below, likewise just moves on to the next media type.
                            logger.warn(String.format("Fail to send %s", mediaType.name()));
                        } catch (SendingFailure e) {
                            e.printStackTrace();
                        }
                    }
                } 

                // Reached when no media type succeeded, including when the list is empty or null.
                if (claim.getMediaTypes() == null) {
                    logger.warn(String.format("Media types are empty"));
                } else {
                    logger.warn(String.format("All media types are not supported %s", Arrays.toString(claim.getMediaTypes().toArray())));
                }

                return OtpMessageSendResult.builder()
                    .principal(claim.getPrincipal())
                    .error("All media types didn't work")
                    .sent(false)
                    .build();
        }).map(result -> {
            // Null or missing sent flags count as failures, so successCount plus failureCount
            // equals the number of results.
            if (result == null || result.getSent() == null || !result.getSent()) {
                failureCount.incrementAndGet();
            } else {
                successCount.incrementAndGet();
            }
            return result;
        }).collect(Collectors.toList());

        // Results keep the order of the claims that passed the filters.
        return Response.ok(OtpMessageSendBundleResult
            .builder()
                .results(results)
                .successCount(successCount.get())
                .failureCount(failureCount.get())
            .build(), javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE).build();
    }


    @POST
    @NoCache
    @Path("otp-safe")
    @Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response sendOtpSafeMessage(OtpMessageSendBundleClaim params) {
        
        // Behaves the same as the message endpoint, including the authentication requirement.
        return this.sendMessage(params);
    }

    /**
     * Send an OTP code by push notification, falling back to SMS
     * @param credentialData
     */
    @POST
    @NoCache
    @Path("otp")
    @Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response sendOtpSmsOrPushNotification(PhoneNumberOtpCredentialData credentialData) {
        if (credentialData == null) {
            throw new BadRequestException("Wrong parameters");
        }

        // Validation.isEmpty rejects null or empty numbers only. Whitespace-only input passes
        // here, unlike in checkOtpSms.
        if (Validation.isEmpty(credentialData.getPhoneNumber())) {
            throw new BadRequestException("Must inform a phone number");
        }

        // Numbers that belong to no user go straight to the SMS endpoint, which repeats the
        // parameter checks.
        UserModel user = UserPhoneNumberAttributes.findUserByPhone(session, session.getContext().getRealm(), credentialData.getPhoneNumber());
        if (user == null) {
            return this.sendOtpSms(credentialData);
        }

        // A known user is tried first by push notification, addressed by user id.
        MediaType mediaType = MediaType.PUSH_NOTIFICATION;
        String toAddress = user.getId();
        // Fixed title and body. The body carries the $tokenCode placeholder, and the topic is the
        // OTP label.
        Message msg = Message.builder()
            .title("예시서비스 인증번호")
            .body("[$tokenCode]를 입력해주세요.")
            .topic(TokenCodeType.OTP.getLabel())
            .posting(true)
            .build();

        int tokenExpiresIn = 0;
        try {
            logger.info(String.format("Request %s sending code to %s by %s", TokenCodeType.OTP.getLabel(), toAddress, mediaType.name()));
			// Uses the sendCode overload without a ticket or an explicit expiry. The returned
			// expiry is reported as is, without a positivity check.
			tokenExpiresIn = session.getProvider(TokenCodeService.class).sendCode(
                PhoneNumberCredentialModel.getUri(credentialData.getPhoneNumber()),
                toAddress, 
                TokenCodeType.OTP, 
                mediaType,
                "phone-number", 
                JsonSerialization.writeValueAsString(credentialData), 
                msg);
		} catch (SendingFailure e) {
			e.printStackTrace();
            // A failed push falls back to SMS for the same number, so the client receives the SMS
            // outcome instead.
            return this.sendOtpSms(credentialData);
		} catch (IOException e) {
			e.printStackTrace();
            // An IOException comes from serializing the credential data and ends as a bare 500.
            return Response.serverError().build();
        }

        // The JSON is assembled by hand. For example, an expiry of 180 gives expiresIn 180, with
        // the PUSH_NOTIFICATION and OTP labels.
        String response = String.format(
            "{\"expiresIn\":%s, \"mediaType\":\"%s\", \"tokenCodeType\":\"%s\"}", 
            tokenExpiresIn, 
            mediaType.getLabel(),
            TokenCodeType.OTP.getLabel());
        return Response.ok(response, javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE).build();
    }


    /**
     * Send an OTP code by SMS
     * @param credentialData
     */
    @POST
    @NoCache
    @Path("otp-sms")
    @Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response sendOtpSms(PhoneNumberOtpCredentialData credentialData) {
        if (credentialData == null) {
            throw new BadRequestException("Wrong parameters");
        }

        if (Validation.isEmpty(credentialData.getPhoneNumber())) {
            throw new BadRequestException("Must inform a phone number");
        }

        UserPhoneNumberAttributes.findUserByPhone(session, session.getContext().getRealm(), credentialData.getPhoneNumber());

        // Always SMS, addressed to the phone number from the request body.
        MediaType mediaType = MediaType.SMS;
        String toAddress = credentialData.getPhoneNumber();
        Message msg = Message.builder()
            .title("예시서비스 인증번호")
            .body("[$tokenCode]를 입력해주세요.")
            .topic(TokenCodeType.OTP.getLabel())
            .posting(true)
            .build();

        int tokenExpiresIn = 0;
        try {
            logger.info(String.format("Request otp sending %s code to %s", TokenCodeType.OTP.getLabel(), JsonSerialization.writeValueAsString(credentialData)));
			tokenExpiresIn = session.getProvider(TokenCodeService.class).sendCode(
                PhoneNumberCredentialModel.getUri(credentialData.getPhoneNumber()),
                toAddress, 
                TokenCodeType.OTP, 
                mediaType,
                "phone-number", 
                JsonSerialization.writeValueAsString(credentialData), 
                msg);
		} catch (SendingFailure e) {
			e.printStackTrace();
            // The provider's status code and error message are passed straight through to the
            // client.
            return Response.status(e.getStatusCode(), e.getErrorMessage()).build();
		} catch (IOException e) {
			e.printStackTrace();
            return Response.serverError().build();
        }

        // Same hand-built JSON shape as the otp endpoint, with the SMS label as mediaType.
        String response = String.format(
            "{\"expiresIn\":%s, \"mediaType\":\"%s\", \"tokenCodeType\":\"%s\"}",
            tokenExpiresIn, 
            MediaType.SMS.getLabel(),
            TokenCodeType.OTP.getLabel());
        return Response.ok(response, javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Validate PhoneNumber Otp
     * @param secretData
     */
    @PUT
    @NoCache
    @Path("otp")
    @Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response checkOtpSms(PhoneNumberOtpSecretData secretData) {
        if (secretData == null) {
            throw new BadRequestException("Wrong parameters");
        }

        // isBlank also rejects whitespace-only values, which is stricter than the isEmpty check in
        // the send endpoints.
        if (Validation.isBlank(secretData.getPhoneNumber())) {
            throw new BadRequestException("Must inform a phone number");
        }

        if (Validation.isBlank(secretData.getCode())) {
            throw new BadRequestException("Must inform a code");
        }

        boolean validated = false;
        try {
            logger.info(String.format("Requested otp validation %s code to %s", TokenCodeType.OTP.getLabel(), secretData.getPhoneNumber()));
			// The code is checked against the phone number alone. The authenticated user is passed
			// when present; otherwise validation is still attempted with null.
			validated = session.getProvider(TokenCodeService.class).validateCode(
                secretData.getPhoneNumber(),
                secretData.getCode(),
                TokenCodeType.OTP,
                "phone-number",
                JsonSerialization.writeValueAsString(secretData),
                (auth != null) ? auth.getUser() : null
            );
		} catch (ValidatingFailure e) {
			e.printStackTrace();
            // A ValidatingFailure carries its own status and message back to the client. A false
            // result from validateCode still returns 200 with validated false.
            return Response.status(e.getStatusCode(), e.getErrorMessage()).build();
		} catch (IOException e) {
			e.printStackTrace();
            return Response.serverError().build();
        }

        String response = String.format("{\"validated\":%s}", validated);
        return Response.ok(response, javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE).build();
    }
}
