#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied to
# target/aar (app) and target/aar-test (tests), puts their classes on the class path, and links
# the app's and the libraries' resources with aapt into R.java (target/generated-sources/r) and
# target/resources.ap_, which Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf target/aar-x target/generated-sources/r
mkdir -p target/aar-x target/classes target/test-classes/com/android/tools target/generated-sources/r

res=()
packages=()
for aar in target/aar/*.aar target/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=target/aar-x/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case "$aar" in
        target/aar-test/*) out=target/test-classes ;;
        *) out=target/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        if unzip -Z1 "$jar" | grep '^META-INF/' >/dev/null; then
            unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
        else
            unzip -q -o "$jar" -d "$out"
        fi
    done
    # Classes only: the old support library (for compact-calendar-view) and the test AARs.
    case "$aar" in
        target/aar-test/*|*/support-compat-*) continue ;;
    esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done

app_res=()
if [ -d src/main/res ]; then app_res=(-S src/main/res); fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${app_res[@]}" "${res[@]}" \
    -I "$framework" \
    -J target/generated-sources/r \
    -F target/resources.ap_ \
    --extra-packages "$extra"

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.priribex.cherla_hr
PROPS
