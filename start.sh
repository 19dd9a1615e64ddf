#!/usr/bin/env bash
# Starts Keycloak 21.1.2 (start-dev, H2) with this project's jar in providers/, the realm "example"
# of realm/example-realm.json imported, an admin user (admin/admin) and the stand-ins of stubs/,
# each on 127.0.0.1 and reached through the environment variables the code reads. Each start
# begins with a fresh database.
#   ./start.sh            runs in the foreground; Ctrl-C stops everything
#   ./start.sh --detach   starts in the background and returns once the realm answers
#   ./start.sh --stop     stops what --detach started
set -euo pipefail
cd "$(dirname "$0")"

KC_VERSION=21.1.2
SERVER=target/keycloak-$KC_VERSION
RUN=target/run

export RELAY_API_HOST=http://127.0.0.1:18081
export DOZN_FIRM_BANKING_API_HOST=http://127.0.0.1:18082
export DOZN_FIRM_BANKING_API_KEY=stub-api-key
export DOZN_FIRM_BANKING_ORGANIZATION_CODE=stub-org
export DOZN_FIRM_BANKING_ORGANIZATION_URL=http://127.0.0.1
export APT_API_HOST=http://127.0.0.1:18083
export KEYCLOAK_ADMIN=admin
export KEYCLOAK_ADMIN_PASSWORD=admin

stop() {
  for pidfile in "$RUN"/*.pid; do
    [ -f "$pidfile" ] || continue
    kill -- -"$(cat "$pidfile")" 2>/dev/null || true
    rm -f "$pidfile"
  done
}

if [ "${1:-}" = --stop ]; then
  stop
  exit 0
fi

if [ "${1:-}" != --detach ] || [ ! -f target/security.jar ]; then
  mvn -B -q package -DskipTests
fi
if [ ! -x "$SERVER/bin/kc.sh" ]; then
  mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:$KC_VERSION:zip -DoutputDirectory=target
fi
cp target/security.jar "$SERVER/providers/"
mkdir -p "$RUN" "$SERVER/data/import"
cp realm/example-realm.json "$SERVER/data/import/"
rm -rf "$SERVER/data/h2" # a fresh database: the realm is imported anew, as the stand-ins start anew

stop
setsid java stubs/MessageRelay.java 18081 > "$RUN/relay.log" 2>&1 & echo $! > "$RUN/relay.pid"
setsid java stubs/FirmBanking.java 18082 > "$RUN/firm-banking.log" 2>&1 & echo $! > "$RUN/firm-banking.pid"
setsid java stubs/AptApi.java 18083 > "$RUN/apt.log" 2>&1 & echo $! > "$RUN/apt.pid"

setsid "$SERVER/bin/kc.sh" start-dev --import-realm > "$RUN/keycloak.log" 2>&1 & echo $! > "$RUN/keycloak.pid"
if [ "${1:-}" != --detach ]; then
  trap stop EXIT
  trap "exit 130" INT TERM
  tail -n +1 -f --pid="$(cat "$RUN/keycloak.pid")" "$RUN/keycloak.log"
  exit
fi
for _ in $(seq 1 150); do
  kill -0 "$(cat "$RUN/keycloak.pid")" 2> /dev/null || break
  if curl -sf http://127.0.0.1:8080/realms/example > /dev/null && curl -s -o /dev/null http://127.0.0.1:18081/ \
      && curl -s -o /dev/null http://127.0.0.1:18082/ && curl -s -o /dev/null http://127.0.0.1:18083/; then
    echo "Keycloak is up on http://127.0.0.1:8080 (log: $RUN/keycloak.log)"
    exit 0
  fi
  sleep 2
done
echo "Keycloak did not start; see $RUN/keycloak.log" >&2
tail -50 "$RUN/keycloak.log" >&2
stop
exit 1
