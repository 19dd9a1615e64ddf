package kr.co.valvinix.auth.bankaccount.integrated.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Account ARS check request. Jackson takes each property name from its getter, so field names such
 * as api_key are the JSON keys.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmBankingBankAccountArsCheckParams {

    /**
     * API KEY
     */
    private String api_key;

    /**
     * 회원사 식별코드 org_code
     */
    private String org_code;

    /**
     * 회원사 거래번호 (시스템 내 고유값이어야 함) tr_code
     */
    private String org_tr_no;

    /**
     * 거래일시(yyyyMMddHHmmss) tr_date
     */
    private String tr_dt;
}
