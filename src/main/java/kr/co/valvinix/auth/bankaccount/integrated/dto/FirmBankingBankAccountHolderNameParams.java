package kr.co.valvinix.auth.bankaccount.integrated.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Account holder name lookup request. Field names double as JSON keys through the getters, so
 * renaming one changes the payload.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmBankingBankAccountHolderNameParams {

    /**
     * 은행코드
     */
    private String bank_code;

    /**
     * 은행 계좌번호 (하이픈 제외) acct_no
     */
    private String account;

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
}
