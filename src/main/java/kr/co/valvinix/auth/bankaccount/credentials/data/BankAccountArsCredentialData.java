/*
 * Holds the bank account details tied to an ARS confirmation as a Jackson-mapped bean, parsed from
 * a JSON string by valueOf or assembled in code with the nested builder. Jackson fills an instance
 * through the no-argument constructor and the setters. The builder collects values in its own
 * fields and passes them to the all-argument constructor on build. Unknown JSON properties are
 * ignored, so extra fields in stored data do not break parsing.
 */
package kr.co.valvinix.auth.bankaccount.credentials.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Unknown fields are ignored both by this annotation and by the mapper setting in valueOf, so
 * either one alone would keep parsing tolerant.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BankAccountArsCredentialData {
  private String phoneNumber;
  private String phoneCountryCode;
  private String bankCode;
  private String bankAccountCode;
  private String holderName;
  private String nationalIdentificationNumber;
  private String code;
  private String materialConsentId;

  /**
   * Null input returns null instead of reaching Jackson, so callers must handle a null result;
   * malformed JSON raises JsonProcessingException.
   */
  public static BankAccountArsCredentialData valueOf(String data) throws JsonProcessingException {
    if (data == null) {
      return null;
    }

    // A new ObjectMapper is built on every call; properties absent from the JSON stay null in the
    // result.
    return new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .readValue(data, BankAccountArsCredentialData.class);
  }

  /**
   * Starts an empty builder; any field not set stays null in the built object.
   */
  public static BankAccountArsCredentialDataBuilder builder() {
    return new BankAccountArsCredentialDataBuilder();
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

  public String getNationalIdentificationNumber() {
    return nationalIdentificationNumber;
  }

  public String getCode() {
    return code;
  }

  public String getMaterialConsentId() {
    return materialConsentId;
  }

  /**
   * These setters are what Jackson uses to fill fields when valueOf parses JSON.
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

  public void setNationalIdentificationNumber(String nationalIdentificationNumber) {
    this.nationalIdentificationNumber = nationalIdentificationNumber;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setMaterialConsentId(String materialConsentId) {
    this.materialConsentId = materialConsentId;
  }

  /**
   * Jackson needs this no-argument constructor to create the instance before calling the setters.
   */
  public BankAccountArsCredentialData() {
  }

  /**
   * Argument order must match the call in the builder's build method; all eight parameters are
   * strings, so a swap would compile without error.
   */
  public BankAccountArsCredentialData(String phoneNumber, String phoneCountryCode, String bankCode, String bankAccountCode, String holderName, String nationalIdentificationNumber, String code, String materialConsentId) {
    this.phoneNumber = phoneNumber;
    this.phoneCountryCode = phoneCountryCode;
    this.bankCode = bankCode;
    this.bankAccountCode = bankAccountCode;
    this.holderName = holderName;
    this.nationalIdentificationNumber = nationalIdentificationNumber;
    this.code = code;
    this.materialConsentId = materialConsentId;
  }

  /**
   * Each method sets one field and returns the same builder, so calls chain; repeating a call
   * keeps the last value.
   */
  public static class BankAccountArsCredentialDataBuilder {
    private String phoneNumber;
    private String phoneCountryCode;
    private String bankCode;
    private String bankAccountCode;
    private String holderName;
    private String nationalIdentificationNumber;
    private String code;
    private String materialConsentId;

    BankAccountArsCredentialDataBuilder() {
    }

    public BankAccountArsCredentialData.BankAccountArsCredentialDataBuilder phoneNumber(String phoneNumber) {
      this.phoneNumber = phoneNumber;
      return this;
    }

    public BankAccountArsCredentialData.BankAccountArsCredentialDataBuilder phoneCountryCode(String phoneCountryCode) {
      this.phoneCountryCode = phoneCountryCode;
      return this;
    }

    public BankAccountArsCredentialData.BankAccountArsCredentialDataBuilder bankCode(String bankCode) {
      this.bankCode = bankCode;
      return this;
    }

    public BankAccountArsCredentialData.BankAccountArsCredentialDataBuilder bankAccountCode(String bankAccountCode) {
      this.bankAccountCode = bankAccountCode;
      return this;
    }

    public BankAccountArsCredentialData.BankAccountArsCredentialDataBuilder holderName(String holderName) {
      this.holderName = holderName;
      return this;
    }

    public BankAccountArsCredentialData.BankAccountArsCredentialDataBuilder nationalIdentificationNumber(String nationalIdentificationNumber) {
      this.nationalIdentificationNumber = nationalIdentificationNumber;
      return this;
    }

    public BankAccountArsCredentialData.BankAccountArsCredentialDataBuilder code(String code) {
      this.code = code;
      return this;
    }

    public BankAccountArsCredentialData.BankAccountArsCredentialDataBuilder materialConsentId(String materialConsentId) {
      this.materialConsentId = materialConsentId;
      return this;
    }

    /**
     * Each call builds a new, independent instance from the builder's current values.
     */
    public BankAccountArsCredentialData build() {
      return new BankAccountArsCredentialData(phoneNumber, phoneCountryCode, bankCode, bankAccountCode, holderName, nationalIdentificationNumber, code, materialConsentId);
    }

    /**
     * Prints every builder field value, nulls included.
     */
    public String toString() {
      return "BankAccountArsCredentialData.BankAccountArsCredentialDataBuilder(phoneNumber=" + this.phoneNumber + ", phoneCountryCode=" + this.phoneCountryCode + ", bankCode=" + this.bankCode + ", bankAccountCode=" + this.bankAccountCode + ", holderName=" + this.holderName + ", nationalIdentificationNumber=" + this.nationalIdentificationNumber + ", code=" + this.code + ", materialConsentId=" + this.materialConsentId + ")";
    }
  }
}
