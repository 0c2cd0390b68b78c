#!/usr/bin/env bash
# Test-only TLS material for the stand-in HTTPS server of stubs/server (run by maven-antrun-plugin at
# generate-test-resources):
#   target/tls/server.p12      private key + self-signed cert, SAN = both host names the app hard-codes
#   target/tls/truststore.p12  that certificate only (trusted entry) -> -Djavax.net.ssl.trustStore
#   target/tls/hosts           both host names -> 127.0.0.1 (-Djdk.net.hosts.file)
# Nothing binary is committed; the files are made again after `mvn clean`.
set -euo pipefail
D=target/tls PW=changeit
[ -s $D/truststore.p12 ] && [ -s $D/hosts ] && exit 0
rm -rf $D && mkdir -p $D
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.licencias-app.example" \
  -ext "SAN=dns:api.licencias-app.example,dns:app-updates.example" \
  -keystore $D/server.p12 -storetype PKCS12 -storepass $PW -keypass $PW
keytool -exportcert -rfc -alias server -keystore $D/server.p12 -storepass $PW -file $D/server.crt
keytool -importcert -noprompt -alias server -file $D/server.crt \
  -keystore $D/truststore.p12 -storetype PKCS12 -storepass $PW
echo "127.0.0.1 api.licencias-app.example app-updates.example" > $D/hosts
