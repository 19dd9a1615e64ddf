/*
 * Jackson-mapped apartment complex with a code, name and address, built from a JSON object, a JSON
 * array or the Lombok builder.
 */
package kr.co.valvinix.auth.residence.integrated.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@NoArgsConstructor
public class APTComplex {
	private String code;
	private String name;
	private String address;

	/**
	 * Each call creates a fresh ObjectMapper with unknown-property failure off, repeating the
	 * class-level ignoreUnknown; malformed JSON throws JsonProcessingException.
	 */
	public static APTComplex valueOf(String data) throws JsonProcessingException {
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(data, APTComplex.class);
	}

	/**
	 * Expects a JSON array; the TypeReference keeps the element type, so each entry becomes an
	 * APTComplex rather than a map.
	 */
	public static List<APTComplex> valueListOf(String listData) throws JsonProcessingException {
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(listData, new TypeReference<List<APTComplex>>(){});
	}

	@Builder
    public APTComplex(String code, String name, String address) {
    	this.code = code;
    	this.name = name;
    	this.address = address;
    }
}
