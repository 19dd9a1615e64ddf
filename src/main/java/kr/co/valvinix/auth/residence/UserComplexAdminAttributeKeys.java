/*
 * Names the user attribute keys that hold a complex admin's original id, role flag and adminable
 * complex codes.
 */
package kr.co.valvinix.auth.residence;

public interface UserComplexAdminAttributeKeys {
    public static final String USER_ATTRIBUTES_ORIGINAL_ID = "originalId";
    public static final String USER_ATTRIBUTES_HAS_COMPLEX_ADMIN_ROLE = "hasComplexAdminRole";
    public static final String USER_ATTRIBUTES_ADMINIABLE_COMPLEX_CODE = "adminableComplexCodes";

}
