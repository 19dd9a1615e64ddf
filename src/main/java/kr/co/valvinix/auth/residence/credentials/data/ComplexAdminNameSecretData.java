/*
 * Wraps one name string; callers get no setter, so the name comes from the builder, the all-args
 * constructor or valueOf's JSON parse.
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

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComplexAdminNameSecretData {

    private String name;

    /**
     * Uses a new ObjectMapper per call that ignores extra keys; a JSON object without name yields
     * a null name.
     */
    public static ComplexAdminNameSecretData valueOf(String data) throws JsonProcessingException {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(data, ComplexAdminNameSecretData.class);
    }

}
