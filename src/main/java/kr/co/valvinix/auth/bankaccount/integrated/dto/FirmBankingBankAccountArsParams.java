package kr.co.valvinix.auth.bankaccount.integrated.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * ARS account verification request. Field names become the JSON keys through their getters, and
 * builder fields left unset stay null, not empty.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmBankingBankAccountArsParams {

    /**
     * 은행코드
     */
    private String bank_code;

    /**
     * 은행 계좌번호 (하이픈 제외) acct_no
     */
    private String account;

    /**
     * 성명명의인 성명
     */
    private String depositor;

    /**
     * 성명명의인 핸드폰 번호
     */
    private String phone_no;

    /**
     * 인증번호
     */
    private String auth_no;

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
     * 인증번호 발송여부 verify_send_yn
     */
    private String send_no;
}
