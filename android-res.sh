#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin wrote the AAR paths to target/aars.txt.
#  1) unzip each AAR to target/aar/<name>/, and its classes.jar + libs/*.jar into target/classes (Maven's compile and test class paths)
#  2) aapt (Debian): R classes of every library package (compiled into target/classes) + binary resources target/resources.ap_
#  3) Robolectric's com/android/tools/test_config.properties     4) TLS key and trust stores for the stub server
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target; A=$T/aar; FW=/usr/share/android-framework-res/framework-res.apk; STAMP=$T/classes/.android-res.stamp
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"
if [ ! -f "$STAMP" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml "$T/aars.txt" -newer "$STAMP" | head -1)" ]; then
  rm -rf "$A" "$T/r"; mkdir -p "$T/r"
  for aar in $(tr ':' ' ' < "$T/aars.txt"); do
    d="$A/$(basename "$aar" .aar)"; mkdir -p "$d"
    unzip -qo "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? = 11 ]  # 11: a name is absent
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
    # aapt2-era values use <id name=".."/>; Debian's aapt (v1) wants <item type="id" name=".."/>
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  done
  # Debian's framework-res.apk is API 29; androidx.core uses android:lStar (API 31, id 0x01010647): add it in a one-attribute "android" package
  mkdir -p "$T/lstar/res/values"
  echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/lstar/res/values/attrs.xml"
  aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"
  pkgs=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$A"/*/AndroidManifest.xml | sort -u | paste -sd: -)
  resdirs=(); for r in "$A"/*/res; do [ -d "$r" ] && resdirs+=(-S "$r"); done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -I "$FW" -I "$T/lstar.apk" -J "$T/r" --extra-packages "$pkgs" -F "$T/resources.ap_" 2>&1 | { grep -v 'entry index(1607) is beyond' || true; }
  [ -f "$T/r/net/ralsavio/driver/R.java" ]
  rm "$T/r/net/ralsavio/driver/R.java"   # the app's own R.java is checked in; res/values/public.xml pins its ids
  javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
  touch "$STAMP"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=net.ralsavio.driver
PROPS
# Self-signed certificate for the stub restaurant server (stubs/), and a trust store holding it
if [ ! -f "$T/tls/trust.p12" ]; then
  mkdir -p "$T/tls"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=pizza.restaurants.example \
    -ext SAN=dns:pizza.restaurants.example,dns:*.restaurants.example -keystore "$T/tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore "$T/tls/server.p12" -storepass changeit -file "$T/tls/server.crt"
  keytool -importcert -noprompt -alias server -file "$T/tls/server.crt" -keystore "$T/tls/trust.p12" -storetype PKCS12 -storepass changeit
fi
