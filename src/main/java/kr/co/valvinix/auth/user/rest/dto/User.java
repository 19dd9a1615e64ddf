/*
 * Holds a user's name plus Boolean flags; Lombok generates getters, a builder and both
 * constructors, and unset fields stay null.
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
public class User {

    private String name;
    private Boolean phoneNumber;
    private Boolean phoneNumberVerified;
    private Boolean address;
    private Boolean registered;
    private Boolean enabled;
}
