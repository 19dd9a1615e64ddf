/*
 * Reads and changes the consent a user has stored for the client of the current request, one
 * client scope at a time, through the session's user provider. Each public operation first
 * resolves the scope by name in the realm, then loads the user's consent for the context client
 * with findUserConsentByClient, and then adds the scope, rebuilds the consent without it, or tests
 * for it. The client always comes from the session context, so callers must run inside a request
 * that has a client set. Upsert and revoke catch any exception and report it through their return
 * value, while the check lets a lookup failure propagate.
 */
package kr.co.valvinix.auth.user;

import java.util.Optional;

import org.keycloak.models.ClientModel;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserConsentModel;
import org.keycloak.models.UserProvider;

public class UserConsentManager {
    /**
     * Grants the named scope to the user for the context client, creating the consent if none
     * exists, and returns the stored model, or null when anything throws, such as an unknown scope
     * name.
     */
    public static UserConsentModel upsertUserConsent(KeycloakSession session, RealmModel realm, String userId, String consentScopeName) {
        ClientModel client = session.getContext().getClient();
        try {
            ClientScopeModel clientScope = mustFindClientScopeByName(realm, consentScopeName);
            Optional<UserConsentModel> userConsentOptional = findUserConsentByClient(session.users(), realm, client.getId(), userId);

            UserConsentModel userConsent = userConsentOptional.orElse(new UserConsentModel(client));
            // An existing consent keeps its other scopes and its created date. A scope that is
            // already granted is not added again, yet the update still runs to refresh the
            // last-updated time.
            if (userConsentOptional.isPresent()) {
                if (!userConsent.isClientScopeGranted(clientScope))
                    userConsent.addGrantedClientScope(clientScope);

                userConsent.setLastUpdatedDate(System.currentTimeMillis());
                session.users().updateConsent(realm, userId, userConsent);
            } else {
                userConsent.addGrantedClientScope(clientScope);

                userConsent.setCreatedDate(System.currentTimeMillis());
                userConsent.setLastUpdatedDate(System.currentTimeMillis());
                session.users().addConsent(realm, userId, userConsent);
            }
            return userConsent;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true only when the scope was granted and the update went through; a missing consent,
     * an ungranted scope or any exception gives false.
     */
    public static boolean revokeUserConsent(KeycloakSession session, RealmModel realm, String userId, String consentScopeName) {
        ClientModel client = session.getContext().getClient();
        try {
            ClientScopeModel clientScope = mustFindClientScopeByName(realm, consentScopeName);
            Optional<UserConsentModel> userConsentOptional = findUserConsentByClient(session.users(), realm, client.getId(), userId);
            if (!userConsentOptional.isPresent()) return false;

            UserConsentModel userConsent = userConsentOptional.get();
            if (!userConsent.isClientScopeGranted(clientScope)) return false;

            // The consent is rebuilt rather than edited, copying every granted scope whose id
            // differs from the revoked one, compared by id rather than name; e.g. with A, B and C
            // granted, revoking B stores A and C.
            UserConsentModel newUserConsent = new UserConsentModel(userConsent.getClient());
            for (ClientScopeModel granted : userConsent.getGrantedClientScopes()) {
                if (!clientScope.getId().contentEquals(granted.getId()))
                    newUserConsent.addGrantedClientScope(granted);
            }

            newUserConsent.setCreatedDate(userConsent.getCreatedDate());
            newUserConsent.setLastUpdatedDate(System.currentTimeMillis());

            // When the revoked scope was the last one, the consent is updated with an empty scope
            // set rather than deleted.
            session.users().updateConsent(realm, userId, newUserConsent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false when the user has no consent for the context client. An unknown scope name
     * throws ModelException from the lookup, which is not caught here.
     */
    public static boolean hasConsentScopeGranted(KeycloakSession session, RealmModel realm, String userId, String consentScopeName) {
        ClientModel client = session.getContext().getClient();

        ClientScopeModel clientScope = mustFindClientScopeByName(realm, consentScopeName);

        if (clientScope == null || clientScope.getId() == null)
            return false;

        Optional<UserConsentModel> userConsentOptional = findUserConsentByClient(session.users(), realm, client.getId(), userId);
        return userConsentOptional.isPresent() ? userConsentOptional.get().isClientScopeGranted(clientScope) : false;
    }

    /**
     * Linear, case-sensitive search by exact name over the realm's client scopes; with duplicate
     * names findAny may return any one of them. A miss throws ModelException naming the scope
     * instead of returning null.
     */
    private static ClientScopeModel mustFindClientScopeByName(RealmModel realm, String clientScopeName) {
        Optional<ClientScopeModel> clientScopeModel = realm.getClientScopesStream().filter(scope -> {
            return scope.getName().contentEquals(clientScopeName);
        }).findAny();
        if (clientScopeModel.isPresent()) {
            return clientScopeModel.get();
        }
        throw new ModelException("Not found client scope model " + clientScopeName);
    }

    /**
     * The provider takes the user id before the client id, the reverse of this method's parameter
     * order.
     */
    public static Optional<UserConsentModel> findUserConsentByClient(UserProvider userProvider, RealmModel realm, String clientId, String userId) {
        return Optional.ofNullable(userProvider.getConsentByClient(realm, userId, clientId));
    }
}
