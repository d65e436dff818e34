#!/usr/bin/env bash
# Makes the self-signed TLS certificate of the stub book server (stubs/server, stands in for the book service's
# https hosts): $1/stub-server.jks (password changeit) with a key entry for the server and the same certificate
# as a trusted entry, so the file is both the server's keystore and the tests' trust store. The certificate names
# every host in stubs/hosts. Kept when it is newer than stubs/hosts.
set -euo pipefail
cd "$(dirname "$0")/.."
d=${1:?usage: keystore.sh <buildDir>}
ks=$d/stub-server.jks
mkdir -p "$d"
[ -s "$ks" ] && [ "$ks" -nt stubs/hosts ] && exit 0
rm -f "$ks"
san=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "dns:%s,", $i}' stubs/hosts)ip:127.0.0.1
keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=static.reader.example, O=Stub Book Server" -ext "SAN=$san" \
  -keystore "$ks" -storetype JKS -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -alias stub-server -keystore "$ks" -storepass changeit -file "$ks.cer" 2>/dev/null
keytool -importcert -noprompt -alias stub-trust -file "$ks.cer" -keystore "$ks" -storepass changeit 2>/dev/null
rm -f "$ks.cer"
