#!/usr/bin/env bash
# Makes the stand-in servers' TLS key and certificate (for 127.0.0.1 and localhost) once. The test
# JVM trusts it as a phone trusts a certificate its user installed (javax.net.ssl.trustStore).
set -euo pipefail
cd "$(dirname "$0")/.."
store=target/standin/standin.p12
[ -f "$store" ] && exit 0
mkdir -p target/standin
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1,dns:localhost \
    -keystore "$store" -storetype PKCS12 -storepass standin -keypass standin >/dev/null
