#!/bin/bash
# Makes the files the Dropbox stand-in (stubs/dropboxstandin) and the test JVM need, with the JDK's keytool:
#   standin.p12     the stand-in's own key and certificate for api.dropboxapi.com and content.dropboxapi.com
#   truststore.p12  the JDK's CA certificates plus that certificate (javax.net.ssl.trustStore in surefire's argLine)
#   hosts           both Dropbox host names mapped to 127.0.0.1 (jdk.net.hosts.file in surefire's argLine)
# Usage: dropbox-standin.sh <target dir> <java.home>
set -euo pipefail
dir=$1/dropbox-standin
keytool=$2/bin/keytool
pass=changeit
mkdir -p "$dir"
if [ ! -f "$dir/standin.p12" ] || [ ! -f "$dir/truststore.p12" ]; then
    rm -f "$dir/standin.p12" "$dir/truststore.p12" "$dir/standin.crt"
    "$keytool" -genkeypair -alias dropbox-standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=api.dropboxapi.com, O=Dropbox stand-in (local test service)" \
        -ext "SAN=dns:api.dropboxapi.com,dns:content.dropboxapi.com" \
        -storetype PKCS12 -keystore "$dir/standin.p12" -storepass $pass -keypass $pass >/dev/null 2>&1
    "$keytool" -exportcert -rfc -alias dropbox-standin -keystore "$dir/standin.p12" -storepass $pass \
        -file "$dir/standin.crt" >/dev/null 2>&1
    "$keytool" -importkeystore -srckeystore "$2/lib/security/cacerts" -srcstorepass changeit \
        -destkeystore "$dir/truststore.p12" -deststoretype PKCS12 -deststorepass $pass -noprompt >/dev/null 2>&1
    "$keytool" -importcert -noprompt -alias dropbox-standin -file "$dir/standin.crt" \
        -keystore "$dir/truststore.p12" -storepass $pass >/dev/null 2>&1
fi
# With jdk.net.hosts.file the JVM resolves names from this file only
{
    echo "127.0.0.1 localhost"
    echo "127.0.0.1 $(cat /proc/sys/kernel/hostname)"
    echo "127.0.0.1 api.dropboxapi.com"
    echo "127.0.0.1 content.dropboxapi.com"
} > "$dir/hosts"
