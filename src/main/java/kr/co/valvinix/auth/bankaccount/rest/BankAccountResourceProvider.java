/*
 * Realm resource provider that builds a new BankAccountResource, bound to its session, on each
 * getResource call; close has nothing to release.
 */
package kr.co.valvinix.auth.bankaccount.rest;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

public class BankAccountResourceProvider implements RealmResourceProvider {

  private final KeycloakSession session;
  private final Config.Scope config;

  BankAccountResourceProvider(KeycloakSession session, Config.Scope config) {
    this.session = session;
    this.config = config;
  }

  @Override
  public Object getResource() {
    return new BankAccountResource(session);
  }

  @Override
  public void close() {
  }
}
