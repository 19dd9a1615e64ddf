/*
 * Serves a realm-scoped REST resource that greets with the realm's name and reports the state of
 * the user who owns a given phone number. The request's bearer token is authenticated once, when
 * the resource is built, and kept in auth for the lookup call to check. A lookup returns 204 with
 * no body when no user holds the number. Otherwise it returns a JSON UserState built from the
 * user's enabled flag and three single-valued attributes.
 */
package kr.co.valvinix.auth.user.rest;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import kr.co.valvinix.auth.user.rest.dto.UserPhoneNumber;
import kr.co.valvinix.auth.user.rest.dto.UserState;

import net.raltaza.keycloak.phone.UserPhoneNumberAttributes;

import org.jboss.logging.Logger;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.validation.Validation;

/**
 * Creates a Resource to check if an identity already exists or not based on the phone number
 *
 */
public class UserResource {
    private static final Logger logger = Logger.getLogger(UserResource.class);
    private final KeycloakSession session;
    private final AuthenticationManager.AuthResult auth;

    public UserResource(KeycloakSession session) {
        this.session = session;
        // The result can be null or lack a user, and getUserStateByPhoneNumber rejects both cases
        // before doing any lookup.
        auth = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
    }

    @GET
    @Path("")
    @Produces(MediaType.TEXT_PLAIN + "; charset=utf-8")
    public String hello() {
        // Falls back to the realm's internal name when no display name is configured.
        String name = session.getContext().getRealm().getDisplayName();
        if (name == null) {
            name = session.getContext().getRealm().getName();
        }
        return "Hello Phone Identification of " + name;
    }

    @POST
    @NoCache
    @Path("state")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserStateByPhoneNumber(UserPhoneNumber userPhoneNumber) {
        if (userPhoneNumber == null) {
            throw new BadRequestException("Wrong parameters");
        }

        if (Validation.isEmpty(userPhoneNumber.getPhoneNumber())) {
            throw new BadRequestException("Must inform a phone number");
        }

        // Input is validated before authorization, so a request without a phone number gets 400
        // even when no token is sent.
        if (auth == null || auth.getUser() == null) {
            throw new NotAuthorizedException("Must set a access token");
        }

        UserModel user = UserPhoneNumberAttributes.findUserByPhone(session, session.getContext().getRealm(), userPhoneNumber.getPhoneNumber());

        if (user == null) {
            return Response.noContent().build();
        }

        UserState.UserStateBuilder userStateBuilder = UserState.builder();

        userStateBuilder.enabled(user.isEnabled());

        // Each attribute is copied only when present and is read from its first value.
        // Boolean.valueOf maps anything other than a case-insensitive "true" to false, and absent
        // attributes stay null in the response.
        if (user.getAttributes().get("registered") != null) {
            userStateBuilder.registered(Boolean.valueOf(user.getAttributes().get("registered").stream().findFirst().get()));
        }

        if (user .getAttributes().get("phoneNumberVerified") != null) {
            userStateBuilder.phoneNumberVerified(Boolean.valueOf(user .getAttributes().get("phoneNumberVerified").stream().findFirst().get()));
        }

        if (user.getAttributes().get("hasComplexAdminRole") != null) {
            userStateBuilder.hasComplexAdminRole(Boolean.valueOf(user.getAttributes().get("hasComplexAdminRole").stream().findFirst().get()));
        }

        return Response.ok(userStateBuilder.build(),MediaType.APPLICATION_JSON_TYPE).build();
    }

}
