#!/usr/bin/env bash
# Makes the key stores that wayf.xml, TokenClient.xml and the stand-ins of stubs/ name, under keys/
# beside this script, when they are absent. No private key is committed. Password: changeit.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p keys
cd keys
make_key() { # alias, distinguished name, extra keytool options
  [ -f "$1.p12" ] && return
  keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias "$1" -dname "$2" ${3:+-ext "$3"} \
    -storetype PKCS12 -keystore "$1.p12" -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias "$1" -keystore "$1.p12" -storepass changeit -file "$1.crt"
}
make_key signer "CN=WAYF signer"
make_key tls "CN=127.0.0.1" "SAN=ip:127.0.0.1,dns:localhost"
make_key idp "CN=Example identity provider"
[ -f trust.p12 ] || keytool -importcert -noprompt -alias tls -file tls.crt \
  -storetype PKCS12 -keystore trust.p12 -storepass changeit
