#!/usr/bin/env bash
# Starts the stand-in server (stubs/StubServer.java) and runs the app's tests (test) or its start
# (start) against it. The app's fixed host names are pointed at this machine through a hosts file
# and a trust store made here, given to the test JVM only; the app's URLs stay as they are.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/target/stub
pass=stubpass
hosts="camera3d.appvendor.example manage.payhub.example admin.appvendor.example config.appvendor.example analysis.appvendor.example v0.api.upyun.com photos.example"
mkdir -p "$dir"
rm -rf "$dir/data" && cp -r stubs/data "$dir/data"
if [ ! -f "$dir/trust.p12" ]; then
    san=$(for h in $hosts localhost; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" \
        -storetype PKCS12 -keystore "$dir/server.p12" -storepass $pass -keypass $pass
    keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass $pass -file "$dir/stub.cer"
    keytool -importcert -noprompt -alias stub -file "$dir/stub.cer" -storetype PKCS12 -keystore "$dir/trust.p12" -storepass $pass
fi
echo "127.0.0.1 localhost $(uname -n) $hosts" > "$dir/hosts"

java stubs/StubServer.java "$dir/server.p12" $pass "$dir/data" > "$dir/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for i in $(seq 1 120); do
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then break; fi
    if ! kill -0 $pid 2>/dev/null; then cat "$dir/server.log"; exit 1; fi
    sleep 0.5
done

args="-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/trust.p12 -Djavax.net.ssl.trustStorePassword=$pass -Dstub.data=$dir/data"
case "${1:-test}" in
    test) mvn -B test "-Dstub.args=$args" ;;
    start) mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "-Dstub.args=$args" ;;
    *) echo "usage: bash stubs/run.sh [test|start]"; exit 2 ;;
esac
