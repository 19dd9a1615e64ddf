/*
 * Wraps a single complex code, which is created through the builder or setters or parsed from a
 * JSON string by valueOf.
 */
package kr.co.valvinix.auth.residence.credentials.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComplexAdminNameCredentialData {

    private String complexCode;

    /**
     * Parses with a new ObjectMapper on each call; keys other than complexCode are skipped, a
     * missing key leaves the field null, and bad JSON throws JsonProcessingException.
     */
    public static ComplexAdminNameCredentialData valueOf(String data) throws JsonProcessingException {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(data, ComplexAdminNameCredentialData.class);
    }

}
