#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) from the project directory, after
# maven-dependency-plugin copied every AAR into target/aar/main or target/aar/test (test-only ones).
# 1. puts each AAR's classes.jar on the class path (unzipped into target/classes or target/test-classes);
# 2. builds R.java for the app and for every library package, and the resource APK, with Debian's aapt;
# 3. writes the file that tells Robolectric where the manifest and the resource APK are.
set -eu
command -v aapt >/dev/null || { echo "needs Debian's aapt: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES="" PKGS=""
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      # aapt (v1) lacks aapt2's <id name="x"/> shorthand, and framework-res (API 29) lacks android:lStar (API 31):
      # a local attr named android_lStar keeps the field R.styleable.ColorStateListItem_android_lStar
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
      RES="$RES -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
  done
done
# framework-res (API 29) has no foregroundServiceType "microphone" (API 30): aapt reads a copy without it;
# Robolectric reads the manifest itself
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$T/aapt/AndroidManifest.xml" -S src/main/res $RES -A src/main/assets \
  -I "$FRAMEWORK" --extra-packages "${PKGS#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=app.getfluentvoice.keyboard
PROPS
