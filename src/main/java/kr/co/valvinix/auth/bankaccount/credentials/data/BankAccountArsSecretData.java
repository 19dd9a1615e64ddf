/*
 * Empty secret-data bean with a builder whose build returns a new instance; the ARS authenticator
 * serializes it as the secret data it passes to the token code service.
 */
package kr.co.valvinix.auth.bankaccount.credentials.data;

public class BankAccountArsSecretData {

  public static BankAccountArsSecretDataBuilder builder() {
    return new BankAccountArsSecretDataBuilder();
  }

  public static class BankAccountArsSecretDataBuilder {

    BankAccountArsSecretDataBuilder() {
    }

    public BankAccountArsSecretData build() {
      return new BankAccountArsSecretData();
    }

    public String toString() {
      return "BankAccountArsSecretData.BankAccountArsSecretDataBuilder()";
    }
  }
}
