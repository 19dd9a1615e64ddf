/*
 * Holds the response to an account-holder name lookup: status code, message number, send time and
 * the returned depositor name, all parsed from JSON through valueOf.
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
public class FirmBankingBankAccountHolderNameResult {

    /**
     * 거래상태 중계기관거에 대한 상태값 trsc_stat
     * * 1.대기중 2.처리중 3.원장처리 4.고객입력 5.처리완료
     * * * * * 6.고객등록거절 7.오류확인
     */
    private Integer status;

    /**
     * 전송전문번호
     */
    private String natv_tr_no;

    /**
     * 잔액조회전문 발송일시
     */
    private String request_at;

    /**
     * 예금주 성명
     */
    private String depositor;

    public static FirmBankingBankAccountHolderNameResult valueOf(String jsonStr) throws JsonProcessingException {
        // Null input returns null instead of failing.
        if(jsonStr == null) return null;

        // A new mapper is built on each call, and with unknown-property failures turned off, extra
        // keys in the response are dropped rather than rejected.
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return objectMapper.readValue(jsonStr, FirmBankingBankAccountHolderNameResult.class);
    }
}
