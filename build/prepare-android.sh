#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support-library AARs onto the class
# paths, generates R with Debian's aapt, compiles the AIDL interfaces with Debian's aidl, and
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/aidl

unpack() { # $1 = list file, $2 = folder, $3 = class output
    rm -rf "$2"; mkdir -p "$2"
    local n=0
    for aar in $(tr ':' ' ' < "$1"); do
        n=$((n + 1))
        unzip -q -o "$aar" -d "$2/$n"
        # unzip exits 11 for a classes.jar that holds nothing but META-INF
        [ -f "$2/$n/classes.jar" ] && { unzip -q -o "$2/$n/classes.jar" -d "$3" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
}
unpack $T/aar-main.txt $T/aar/main $T/classes
unpack $T/aar-test.txt $T/aar/test $T/test-classes

res_args=(-S src/main/res)
packages=()
for dir in $T/aar/main/*; do
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    "${res_args[@]}" --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_

find src/main/aidl -name '*.aidl' 2>/dev/null | while read -r f; do
    aidl -Isrc/main/aidl -o$T/generated-sources/aidl "$f"
done

top=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$T/resources.ap_
android_custom_package=pritero.co.tv
PROPS
