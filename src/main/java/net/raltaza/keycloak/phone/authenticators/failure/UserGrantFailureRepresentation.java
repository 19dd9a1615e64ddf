package net.raltaza.keycloak.phone.authenticators.failure;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.keycloak.models.RealmModel;
import org.keycloak.models.UserLoginFailureModel;

/**
 * A user's login failures as the grant failure answer shows them: the count, the number the realm
 * allows before locking the user, and the time of the last failure in milliseconds.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserGrantFailureRepresentation {
    private int numFailures;
    private int maxFailures;
    private long lastFailure;

    /**
     * A null model reads as no failures.
     */
    public static UserGrantFailureRepresentation valueOf(RealmModel realm, UserLoginFailureModel loginFailure) {
        return UserGrantFailureRepresentation.builder()
                .numFailures(loginFailure != null ? loginFailure.getNumFailures() : 0)
                .maxFailures(realm.getFailureFactor())
                .lastFailure(loginFailure != null ? loginFailure.getLastFailure() : 0)
                .build();
    }
}
