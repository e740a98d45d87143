#!/usr/bin/env bash
# Starts the app here: the server replacement (stubs/server) on a free port of this machine, then
# the app in Robolectric as its host (src/test/java/com/melvaren/host/AppHost), pointed at it by
# the one server setting (melvaren.server). Screens: printed, and saved under target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
# the server stamps the stores it is sent with SQLite (sqlite-jdbc, a test dependency)
mvn -B -q dependency:build-classpath -DincludeArtifactIds=sqlite-jdbc -Dmdep.outputFile=target/server-cp.txt
cp=target/test-classes:target/classes:$(cat target/server-cp.txt)
log=target/stub-server.log
java -cp "$cp" stubserver.StubServer 0 target/server-data > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
port=
for _ in $(seq 1 100); do
  port=$(grep -oE '127\.0\.0\.1:[0-9]+' "$log" | head -1 | cut -d: -f2 || true)
  [ -n "$port" ] && break
  sleep 0.1
done
[ -n "$port" ] || { echo "the stub server did not start:"; cat "$log"; exit 1; }
echo "stub server on 127.0.0.1:$port (log: $log)"
mvn -B -q surefire:test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
  -Dhost.args="-Dmelvaren.server=127.0.0.1:$port" -Dtest.redirect=false
