/*
 * Carries the phone number in the state lookup's JSON body; Lombok generates its getters, builder
 * and constructors.
 */
package kr.co.valvinix.auth.user.rest.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserPhoneNumber {
    private String phoneNumber;
    private String phoneCountryCode;
}
