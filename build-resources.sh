#!/bin/bash
# Compiles the app's resources with Debian's aapt against the unpacked AARs, puts the AARs'
# classes on the class path (target/classes) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
GEN=$T/generated-sources/r
rm -rf "$GEN" && mkdir -p "$GEN" $T/classes $T/test-classes/com/android/tools
RES_ARGS=() PKGS=app
for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done
for aar in $T/aars/*/; do
  [ -f "$aar/classes.jar" ] && (cd $T/classes && unzip -qo "../../$aar/classes.jar" -x 'META-INF/*')
  [ -d "$aar/res" ] && RES_ARGS+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -d "$aar/res" ] && PKGS="$PKGS:$pkg"
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  "${ASSETS[@]}" --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$PKGS" -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalsano.android.mobile2
PROPS
# Key store and trust store of the backend stand-in (stubs/backend) for the code's own host names.
if [ ! -f $T/backend-server.p12 ] || [ ! -f $T/backend-trust.p12 ]; then
  rm -f $T/backend-server.p12 $T/backend-trust.p12
  keytool -genkeypair -keystore $T/backend-server.p12 -storetype PKCS12 -storepass changeit -alias backend \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.broker.example \
    -ext SAN=dns:api.brokerage.example,dns:www.broker.example,dns:trade.broker.example,dns:trade.brokerage.example 2>/dev/null
  keytool -exportcert -keystore $T/backend-server.p12 -storepass changeit -alias backend -file $T/backend.crt >/dev/null
  keytool -importcert -noprompt -keystore $T/backend-trust.p12 -storetype PKCS12 -storepass changeit \
    -alias backend -file $T/backend.crt >/dev/null
fi
