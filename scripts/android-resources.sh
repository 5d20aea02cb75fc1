#!/usr/bin/env bash
# Run by Maven in generate-sources: puts every AAR's classes on the class path, makes R with
# Debian's aapt and writes the config Robolectric reads to find the app's resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP_PACKAGE=com.rentezo.faresabbad.quranmp3offlinecomplete
rm -rf "$T/aar" "$T/r-src"
mkdir -p "$T/aar" "$T/r-src" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt (v1) reads no <id name="x"/> of aapt2's.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -0 mp3 \
    --extra-packages "$extra" -J "$T/r-src" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/r-src" -name R.java)

base=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$T/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$APP_PACKAGE
PROPS
