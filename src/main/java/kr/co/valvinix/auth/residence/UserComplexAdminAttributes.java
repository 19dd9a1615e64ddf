/*
 * Writes and reads the complex-admin user attributes. The setter overwrites all three keys with
 * single values. Both readers first require the role flag to hold "true" before they look at the
 * stored complex codes.
 */
package kr.co.valvinix.auth.residence;

import java.util.Set;
import java.util.stream.Collectors;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class UserComplexAdminAttributes {

    /**
     * Each setSingleAttribute replaces any earlier values, so a user keeps only the latest complex
     * code; session and realm are not used.
     */
    public static void setComplexAdminAttributes(KeycloakSession session, RealmModel realm, UserModel user, String originalId, String complexCode) {
        user.setSingleAttribute(UserComplexAdminAttributeKeys.USER_ATTRIBUTES_ORIGINAL_ID, originalId);
        user.setSingleAttribute(UserComplexAdminAttributeKeys.USER_ATTRIBUTES_HAS_COMPLEX_ADMIN_ROLE, "true");
        user.setSingleAttribute(UserComplexAdminAttributeKeys.USER_ATTRIBUTES_ADMINIABLE_COMPLEX_CODE, complexCode);
    }

    public static Set<String> getAdminableComplexCodes(UserModel user) {
        // Any one value equal to "true" is enough, so a multi-valued flag such as ["false",
        // "true"] still passes.
        if (user.getAttributeStream(UserComplexAdminAttributeKeys.USER_ATTRIBUTES_HAS_COMPLEX_ADMIN_ROLE).anyMatch(value -> "true".equals(value))) {
            return user.getAttributeStream(UserComplexAdminAttributeKeys.USER_ATTRIBUTES_ADMINIABLE_COMPLEX_CODE).collect(Collectors.toSet());
        }
        // Returns null rather than an empty set when the flag is absent or not "true", while a
        // flagged user with no codes gets an empty set; callers must tell these apart.
        return null;
    }

    public static boolean hasAdminableComplexCodes(UserModel user, String complexCode) {
        if (user.getAttributeStream(UserComplexAdminAttributeKeys.USER_ATTRIBUTES_HAS_COMPLEX_ADMIN_ROLE).anyMatch(value -> "true".equals(value))) {
            // Exact string match against each stored code, e.g. a stored "A1" matches complexCode
            // "A1" but not "a1".
            return user.getAttributeStream(UserComplexAdminAttributeKeys.USER_ATTRIBUTES_ADMINIABLE_COMPLEX_CODE).anyMatch(complexCode::equals);
        }
        return false;
    }

}
