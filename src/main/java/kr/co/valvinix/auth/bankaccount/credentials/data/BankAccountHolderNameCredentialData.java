/*
 * Carries phone and bank account fields plus a holder name as a Jackson-mapped bean. It is a
 * five-field counterpart of BankAccountArsCredentialData, filled from JSON by valueOf through the
 * no-argument constructor and setters, or assembled through the nested builder.
 */
package kr.co.valvinix.auth.bankaccount.credentials.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class BankAccountHolderNameCredentialData {
  private String phoneNumber;
  private String phoneCountryCode;
  private String bankCode;
  private String bankAccountCode;
  private String holderName;

  /**
   * Unlike the ARS variant there is no null guard, so null input goes straight to Jackson; unknown
   * properties are ignored only through this mapper setting, since the class has no annotation for
   * it.
   */
  public static BankAccountHolderNameCredentialData valueOf(String data) throws JsonProcessingException {
    return new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .readValue(data, BankAccountHolderNameCredentialData.class);
  }

  /**
   * Builder fields start null; unset ones stay null in the result.
   */
  public static BankAccountHolderNameCredentialDataBuilder builder() {
    return new BankAccountHolderNameCredentialDataBuilder();
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public String getPhoneCountryCode() {
    return phoneCountryCode;
  }

  public String getBankCode() {
    return bankCode;
  }

  public String getBankAccountCode() {
    return bankAccountCode;
  }

  public String getHolderName() {
    return holderName;
  }

  /**
   * These setters let Jackson fill fields during valueOf.
   */
  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public void setPhoneCountryCode(String phoneCountryCode) {
    this.phoneCountryCode = phoneCountryCode;
  }

  public void setBankCode(String bankCode) {
    this.bankCode = bankCode;
  }

  public void setBankAccountCode(String bankAccountCode) {
    this.bankAccountCode = bankAccountCode;
  }

  public void setHolderName(String holderName) {
    this.holderName = holderName;
  }

  /**
   * Needed by Jackson to create the instance before calling the setters.
   */
  public BankAccountHolderNameCredentialData() {
  }

  /**
   * Parameter order must match the call in build below; all five are strings, so a swap would not
   * be caught by the compiler.
   */
  public BankAccountHolderNameCredentialData(String phoneNumber, String phoneCountryCode, String bankCode, String bankAccountCode, String holderName) {
    this.phoneNumber = phoneNumber;
    this.phoneCountryCode = phoneCountryCode;
    this.bankCode = bankCode;
    this.bankAccountCode = bankAccountCode;
    this.holderName = holderName;
  }

  /**
   * Chainable builder: each method stores one value and returns itself, and build creates a new
   * object on every call.
   */
  public static class BankAccountHolderNameCredentialDataBuilder {
    private String phoneNumber;
    private String phoneCountryCode;
    private String bankCode;
    private String bankAccountCode;
    private String holderName;

    BankAccountHolderNameCredentialDataBuilder() {
    }

    public BankAccountHolderNameCredentialData.BankAccountHolderNameCredentialDataBuilder phoneNumber(String phoneNumber) {
      this.phoneNumber = phoneNumber;
      return this;
    }

    public BankAccountHolderNameCredentialData.BankAccountHolderNameCredentialDataBuilder phoneCountryCode(String phoneCountryCode) {
      this.phoneCountryCode = phoneCountryCode;
      return this;
    }

    public BankAccountHolderNameCredentialData.BankAccountHolderNameCredentialDataBuilder bankCode(String bankCode) {
      this.bankCode = bankCode;
      return this;
    }

    public BankAccountHolderNameCredentialData.BankAccountHolderNameCredentialDataBuilder bankAccountCode(String bankAccountCode) {
      this.bankAccountCode = bankAccountCode;
      return this;
    }

    public BankAccountHolderNameCredentialData.BankAccountHolderNameCredentialDataBuilder holderName(String holderName) {
      this.holderName = holderName;
      return this;
    }

    public BankAccountHolderNameCredentialData build() {
      return new BankAccountHolderNameCredentialData(phoneNumber, phoneCountryCode, bankCode, bankAccountCode, holderName);
    }

    /**
     * Lists all five builder values, nulls included.
     */
    public String toString() {
      return "BankAccountHolderNameCredentialData.BankAccountHolderNameCredentialDataBuilder(phoneNumber=" + this.phoneNumber + ", phoneCountryCode=" + this.phoneCountryCode + ", bankCode=" + this.bankCode + ", bankAccountCode=" + this.bankAccountCode + ", holderName=" + this.holderName + ")";
    }
  }
}
