#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aar, puts their classes on the class
# path, makes R.java, the resource package Robolectric loads, and BuildConfig.java.
# Usage: android.sh main DEBUG ENABLE_DEBUG_COMMANDS CYPUSH_IS_SANDBOX BUILD_VARIANT_DEBUG OMOTENASHI_URL TEST_OMOTENASHI_URL
#        android.sh test
# The tests and the start load target/test-resources.ap_, the same package with the push server
# URL pointed at the local server (TEST_OMOTENASHI_URL).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
if [ "$1" = test ]; then
  for aar in "$T"/aar/test/*/*.aar; do
    name=$(basename "$aar" .aar)
    ls "$T"/aar/main/*/"$name.aar" >/dev/null 2>&1 && continue
    d="$T/aar-x/$name"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/test-classes" -x 'META-INF/*'; done
  done
  exit 0
fi
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/generated-sources/buildconfig/com/zenvanex/cycomi" "$T/manifest"
res=(); pkgs=()
for aar in "$T"/aar/main/*/*.aar; do
  name=$(basename "$aar" .aar)
  d="$T/aar-x/$name"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'; done
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
mkdir -p "$T/manifest-test"
sed -e "s#\${omotenashi.server.url}#$6#g" src/main/AndroidManifest.xml > "$T/manifest/AndroidManifest.xml"
sed -e "s#\${omotenashi.server.url}#$7#g" src/main/AndroidManifest.xml > "$T/manifest-test/AndroidManifest.xml"
link() {
  aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" "$@"
}
link -M "$T/manifest/AndroidManifest.xml" -F "$T/resources.ap_"
link -M "$T/manifest-test/AndroidManifest.xml" -F "$T/test-resources.ap_"
cat > "$T/generated-sources/buildconfig/com/zenvanex/cycomi/BuildConfig.java" <<JAVA
package com.zenvanex.cycomi;

public final class BuildConfig {
  public static final boolean DEBUG = $2;
  public static final boolean ENABLE_DEBUG_COMMANDS = $3;
  public static final boolean CYPUSH_IS_SANDBOX = $4;
  public static final boolean BUILD_VARIANT_DEBUG = $5;
}
JAVA
