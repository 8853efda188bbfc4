#!/usr/bin/env bash
# Stand-in TLS material for the app's servers: a self-signed key for the stub backend and a trust store for the app's JVM.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
if [ ! -f target/stub-key.jks ]; then
  rm -f target/stub-trust.jks target/stub-cert.pem
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 9000 \
    -dname CN=api.service.example -ext SAN=dns:api.service.example,dns:updates.homepage.example \
    -keystore target/stub-key.jks -storetype JKS -storepass changeit -keypass changeit -noprompt
fi
if [ ! -f target/stub-trust.jks ] || [ ! -f target/stub-cert.pem ]; then
  rm -f target/stub-trust.jks
  keytool -exportcert -rfc -alias stub -keystore target/stub-key.jks -storepass changeit -file target/stub-cert.pem
  keytool -importcert -trustcacerts -noprompt -alias stub -file target/stub-cert.pem \
    -keystore target/stub-trust.jks -storetype JKS -storepass changeit
fi
