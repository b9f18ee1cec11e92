#!/bin/sh
# Makes the stand-in ad server's self-signed certificate for 127.0.0.1 (build/stub-server/keystore.p12) and
# a trust store holding it (build/stub-server/truststore.p12) for the run that talks to it. Password: changeit.
set -e
cd "$(dirname "$0")/.."
dir=build/stub-server
mkdir -p "$dir"
rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/stub.crt"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass changeit
keytool -exportcert -rfc -alias stub -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/stub.crt"
keytool -importcert -noprompt -alias stub -file "$dir/stub.crt" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass changeit
echo "client JVM: -Djavax.net.ssl.trustStore=$dir/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
