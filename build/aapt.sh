#!/usr/bin/env bash
# Unpacks the support-library AARs (classes onto the class path, res/ into aapt) and generates R
# and the resource apk that Robolectric loads. Run by Maven (generate-sources); needs Debian's aapt.
set -euo pipefail
T=target
rm -rf "$T/aar-x" "$T/generated-sources/aapt" "$T/assets"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-aar-classes/com/android/tools" "$T/generated-sources/aapt" "$T/assets"
res=() pkgs=()
for aar in $(find "$T/aar" -name '*.aar' | sort); do
  scope=$(echo "$aar" | cut -d/ -f3)
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] || continue
  if [ "$scope" = compile ]; then
    unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' || [ $? = 11 ]  # 11: an empty jar
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  else
    unzip -qo "$d/classes.jar" -d "$T/test-aar-classes" -x 'META-INF/*' || [ $? = 11 ]
  fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A "$T/assets" \
  --extra-packages "$extra" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
cat > "$T/test-aar-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.BelleLor.sansinternet
PROPS
