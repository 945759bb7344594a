#!/usr/bin/env bash
# Builds what stubs/ stands in for, for tests and the start (called by Maven in generate-test-resources):
#  - libacrypto.so, the stand-in for the native crypto library of com.lorsalin.crypto.Bc (stubs/acrypto/acrypto.c,
#    the cipher work done by OpenSSL's libcrypto);
#  - a self-signed certificate for api.comicshop.example, the stand-in content server's key store and the trust
#    store the tests' JVM is given.
# Arguments: target directory, java.home, store password.
set -eu
target=$1; jhome=$2; pass=$3
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/native"
if [ ! -f "$target/native/libacrypto.so" ] || [ "$stubs/acrypto/acrypto.c" -nt "$target/native/libacrypto.so" ]; then
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" \
    -o "$target/native/libacrypto.so" "$stubs/acrypto/acrypto.c" -lcrypto
fi
if [ ! -f "$target/stub-truststore.jks" ]; then
  rm -f "$target/stub-keystore.jks" "$target/stub.crt"
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.comicshop.example \
    -ext SAN=dns:api.comicshop.example -keystore "$target/stub-keystore.jks" -storepass "$pass" -keypass "$pass" -noprompt
  keytool -exportcert -alias api -keystore "$target/stub-keystore.jks" -storepass "$pass" -file "$target/stub.crt"
  keytool -importcert -alias api -file "$target/stub.crt" -keystore "$target/stub-truststore.jks" -storepass "$pass" -noprompt
fi
