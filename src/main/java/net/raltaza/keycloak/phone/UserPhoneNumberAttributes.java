package net.raltaza.keycloak.phone;

import static net.raltaza.keycloak.phone.UserPhoneNumberAttributeKeys.USER_ATTRIBUTES_PHONE_NUMBER;
import static net.raltaza.keycloak.phone.UserPhoneNumberAttributeKeys.USER_ATTRIBUTES_PHONE_NUMBER_VERIFIED;

import java.util.stream.Stream;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;

public class UserPhoneNumberAttributes {

  // 입력받은 전화번호로만 동등 처리
  public static void setPhoneNumberAttributesOnly(KeycloakSession session, RealmModel realm, UserModel user, String phoneNumber) {
    session.users().searchForUserByUserAttributeStream(realm, USER_ATTRIBUTES_PHONE_NUMBER, phoneNumber)
    .filter(u -> !u.getId().equals(user.getId())) // 자신 제외
    .forEach(u -> u.setSingleAttribute(USER_ATTRIBUTES_PHONE_NUMBER_VERIFIED, Boolean.FALSE.toString())); // verified 계정은 전화번호 해제
    user.setSingleAttribute(USER_ATTRIBUTES_PHONE_NUMBER_VERIFIED, Boolean.TRUE.toString());
    user.setSingleAttribute(USER_ATTRIBUTES_PHONE_NUMBER, phoneNumber);
  }
  
  // DB에 저장된 전화번호로만 동등 처리
  public static String getVerifiedPhoneNumber(UserModel user) {
    if (user.getAttributeStream(USER_ATTRIBUTES_PHONE_NUMBER_VERIFIED).anyMatch(value -> Boolean.TRUE.toString().equals(value))) {
      return user.getAttributeStream(USER_ATTRIBUTES_PHONE_NUMBER).findFirst().orElse(null); 
    }
    return null;
  }

  /**
   * realm user repository에서 주어진 전화번호에 verify 된 유저를 반환함
   * 동일한 전화번호를 갖는 유저가 2명 이상이면 첫번째 verified 계정만 반환, verified 계정이 없으면 null 반환 
   * @param session KeycloakSession
   * @param realm RealmModel
   * @param phoneNumber phone number
   * @return UserModel
   */
  public static UserModel findUserByPhone(KeycloakSession session, RealmModel realm, String phoneNumber) {
    Stream<UserModel> userStream = session.users().searchForUserByUserAttributeStream(realm, USER_ATTRIBUTES_PHONE_NUMBER, phoneNumber);
    return singleUser(userStream);
  }
  
  /**
   * 동일한 전화번호를 갖는 유저가 2명 이상이면 첫번째 verified 반환
   * @param userProvider UserProvider
   * @param realm RealmModel
   * @param phoneNumber phone number
   * @param excludedUserId The user ID must be filtered
   * @return UserModel
   */
  public static UserModel findUserByPhone(UserProvider userProvider, RealmModel realm, String phoneNumber, String excludedUserId) {
    Stream<UserModel> userStream = userProvider.searchForUserByUserAttributeStream(realm, USER_ATTRIBUTES_PHONE_NUMBER, phoneNumber);
    return singleUser(userStream.filter(u -> !u.getId().equals(excludedUserId)));
  }
  
  private static UserModel singleUser(Stream<UserModel> userStream) {
    return userStream.filter(u -> u.getAttributeStream(USER_ATTRIBUTES_PHONE_NUMBER_VERIFIED).anyMatch(value -> Boolean.TRUE.toString().equals(value)))
    .findFirst()
    .orElse(null);
  }

  public static boolean isDuplicatePhoneAllowed() {
    return false;
  }
}
