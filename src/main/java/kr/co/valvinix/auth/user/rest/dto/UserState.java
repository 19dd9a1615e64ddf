/*
 * Carries the user flags returned by the state lookup; fields left unset in the builder stay null.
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
public class UserState {

    private Boolean phoneNumberVerified;
    private Boolean registered;
    private Boolean enabled;
    private Boolean hasComplexAdminRole;
}
