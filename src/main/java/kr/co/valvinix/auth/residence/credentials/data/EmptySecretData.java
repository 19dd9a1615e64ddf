/*
 * Declares no fields or methods, so an instance carries no data.
 */
package kr.co.valvinix.auth.residence.credentials.data;

public class EmptySecretData {

}
