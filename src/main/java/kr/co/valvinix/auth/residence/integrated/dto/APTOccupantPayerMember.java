/*
 * Holds one member of an occupant-payer unit: name, contact and phone numbers, and whether the
 * member is the head. The resource checks a caller's membership against a list of these and masks
 * the phone number of the head member. The factories parse single objects or JSON arrays, ignoring
 * unknown properties.
 */
package kr.co.valvinix.auth.residence.integrated.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class APTOccupantPayerMember {
    String name;
    String contactNumber;
    String phoneNumber;
    /**
     * Boxed, so it is null when absent from the JSON rather than defaulting to false.
     */
    Boolean isHead;

    public static APTOccupantPayerMember valueOf(String data) throws JsonProcessingException {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(data, APTOccupantPayerMember.class);
    }

    /**
     * A new ObjectMapper is built on every call, so no mapper state is shared between parses.
     */
    public static List<APTOccupantPayerMember> valueListOf(String listData) throws JsonProcessingException {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(listData, new TypeReference<List<APTOccupantPayerMember>>() {
        });
    }
}
