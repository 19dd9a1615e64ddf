/*
 * Names of user attributes; the deregistration step sets the deregistered date and removes the
 * registered and phone-number attributes.
 */
package kr.co.valvinix.auth.user;

public interface UserRegisteredAttributes {

    String USER_ATTRIBUTES_PHONE_NUMBER = "phoneNumber";
    String USER_ATTRIBUTES_PHONE_NUMBER_VERIFIED = "phoneNumberVerified";
    String USER_ATTRIBUTES_REGISTERED = "registered";
    String USER_ATTRIBUTES_HAS_COMPLEX_ADMIN_ROLE = "hasComplexAdminRole";
    String USER_ATTRIBUTES_DEREGISTERED_DATE = "deregisteredDate ";
    String USER_ATTRIBUTES_REMOVED = "removed";

}
