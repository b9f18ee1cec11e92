#!/usr/bin/env bash
# Starts the stand-in ad server over HTTPS on 127.0.0.1, runs the example app under Robolectric against it
# (trusting the stand-in's certificate), then prints the requests the server recorded.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8443}
[ -f build/android-libs.jar ] || bash scripts/android-deps.sh
sh stubs/cert.sh >/dev/null
log=build/stub-server/requests.log
rm -f "$log"
java stubs/StubAdServer.java --port "$port" --https build/stub-server/keystore.p12 changeit --log "$log" >/dev/null &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
mvn -q test -Pexample -Dbuild.dir=target-example -Dexample.port="$port" -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
echo "== requests recorded by the stand-in ad server ($log)"
cat "$log"
