package kr.co.valvinix.auth.bankaccount.integrated.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Parsed reply to the ARS check. Any key missing from the JSON leaves its field null, including
 * status, which is an Integer.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmBankingBankAccountArsCheckResult {

    /**
     * 거래상태 중계기관거에 대한 상태값 trsc_stat
     * * 1.대기중 2.처리중 3.원장처리 4.고객입력 5.처리완료
     * * * * * 6.고객등록거절 7.오류확인
     */
    private Integer status;

    /**
     * 중계기관으로부터 받은 거래번호 native_trsc_no
     */
    private String natv_tr_no;

    /**
     * 전문수신일시(잔액조회 전문을 받은 일시)(yyyyMMddHHmmss) tran_date
     */
    private String progress_at;

    /**
     * 거래일시(yyyyMMddHHmmss) trsc_date
     */
    private String request_at;

    /**
     * 응답코드 resp_code
     */
    private String error_code;

    /**
     * 응답코드 메세지 (resp_message가 영문이라 대응하는 한글값 필요) resp_message
     */
    private String error_message;

    /**
     * Returns null for null input. Empty or malformed text throws JsonProcessingException instead.
     */
    public static FirmBankingBankAccountArsCheckResult valueOf(String data) throws JsonProcessingException {
        if(data == null) return null;

        // Keys not declared in this class are skipped rather than rejected.
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return objectMapper.readValue(data, FirmBankingBankAccountArsCheckResult.class);
    }
}
