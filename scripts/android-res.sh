#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class paths and makes R with Debian's aapt (Maven reads no AAR itself).
# Usage: scripts/android-res.sh <build dir>
set -euo pipefail
out=$1
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/src-main"
unpack() { # aar, class dir
  local d="$out/aar/$(basename "$1" .aar)"
  [ -d "$d" ] || unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  return 0
}
res=(); pkgs=()
for aar in "$out"/aars/*.aar; do
  unpack "$aar" "$out/classes"
  d="$out/aar/$(basename "$aar" .aar)"
  if [ -d "$d/res" ]; then
    # The old aapt reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for aar in "$out"/test-aars/*.aar; do
  [ -f "$out/aars/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
extra=$(IFS=:; echo "${pkgs[*]}")
# Robolectric reads the app's resources and manifest from here, and its package manager knows only the
# activities of the manifest compiled into the .ap_: so aapt packages the test manifest, which also lists
# the activity that Compose tests host their content in (aapt wants the file named AndroidManifest.xml).
mkdir -p "$out/manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$out/manifest/AndroidManifest.xml"
cp "$out/manifest/AndroidManifest.xml" "$out/test-manifest.xml"
aapt package -f -m --auto-add-overlay -M "$out/manifest/AndroidManifest.xml" "${res[@]}" \
  --extra-packages "$extra" -I "$fw" -J "$out/src-main" -F "$out/meu.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/meu.ap_
android_merged_manifest=$out/test-manifest.xml
android_custom_package=com.milezo.app
PROPS
