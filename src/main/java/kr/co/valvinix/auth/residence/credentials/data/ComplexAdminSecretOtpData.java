/*
 * Holds one code string that is read only through its getter; Jackson deserialization skips keys
 * other than code.
 */
package kr.co.valvinix.auth.residence.credentials.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComplexAdminSecretOtpData {

    private String code;

}
