#!/bin/bash
# Unpacks the AAR dependencies (Maven puts no AAR on a class path) and runs Debian's aapt v1 over the
# app's and the libraries' resources: R.java with final ids for the app and every library package,
# and target/resources.ap_, the resource table Robolectric loads (see src/test/resources).
# Usage: android-res.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar/unpacked
gen=$target/generated-sources/r
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ $scope = test ] && classes=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$work/$scope/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            # aapt v1 rejects AAPT2's <id name="x"/> in values files
            find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        fi
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' >/dev/null 2>&1 || true
        if [ $scope = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
        fi
        if [ $scope = main ] && [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -J "$gen" \
    -F "$target/resources.ap_" \
    -S "$base/src/main/res" "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"}
