/*
 * Holds the response to an auth-number request and builds it from a JSON string through valueOf.
 * JSON keys bind to the fields by their exact snake_case names, such as natv_tr_no, because no
 * naming strategy is set.
 */
package kr.co.valvinix.auth.bankaccount.integrated.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmBankingBankAccountArsResult {
    /**
     * 거래상태 (처리상태값)
     */
    private Integer status;

    /**
     * 전송전문번호
     */
    private String natv_tr_no;

    /**
     * 전문전송일시(인증코드를 발송한 일시)(yyyyMMddHHmmss)
     */
    private String request_at;

    /**
     * 인증번호
     */
    private String auth_no;

    /**
     * 응답코드 resp_code
     */
    private String error_code;

    /**
     * 응답코드 메세지 (resp_message가 영문이라 대응하는 한글값 필요) resp_message
     */
    private String error_message;

    public static FirmBankingBankAccountArsResult valueOf(String data) throws JsonProcessingException {
        // A null body yields null rather than an exception, so callers must null-check the result.
        if(data == null) return null;

        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Malformed JSON, or a value of the wrong type such as text for status, throws
        // JsonProcessingException to the caller.
        return objectMapper.readValue(data, FirmBankingBankAccountArsResult.class);
    }
}
