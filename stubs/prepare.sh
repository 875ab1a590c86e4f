#!/usr/bin/env bash
# Readies the stub server (run by the build before the tests): installs its npm packages when
# they are missing, and makes the settings that point the app's fixed host names at it on this
# machine: a self-signed certificate for those names (tls/server.p12, for the server), a trust
# store holding it (tls/truststore.p12) and a hosts file (tls/hosts) for -Djdk.net.hosts.file.
# None of these files is tracked.
set -euo pipefail
cd "$(dirname "$0")"
HOSTS="merchant.shop.example api.shop.example shop-api.example io.shop.example"
[ -d node_modules/socket.io ] || npm ci --no-audit --no-fund --silent
[ -f tls/truststore.p12 ] && exit 0
mkdir -p tls
rm -f tls/server.p12 tls/server.crt tls/truststore.p12
san=$(printf 'dns:%s,' $HOSTS)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=merchant.shop.example" -ext "san=${san%,}" \
  -keystore tls/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore tls/server.p12 -storepass changeit -rfc -file tls/server.crt >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file tls/server.crt \
  -keystore tls/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
printf '127.0.0.1 localhost %s\n' "$HOSTS" > tls/hosts
