#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aars/<scope> on the class path, and
# (main) runs aapt over the app's res and every AAR's res to make R and the resource table.
# Usage: bash tools/aars.sh main|test
set -euo pipefail
scope=$1
target=target
out=$target/classes
[ "$scope" = test ] && out=$target/test-classes
mkdir -p "$out"
res_args=()
packages=()
for aar in "$target/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    # test holds the main AARs too: they are on the class path already
    [ "$scope" = test ] && [ -f "$target/aars/main/$name.aar" ] && continue
    dir=$target/aars/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
[ "$scope" = main ] || exit 0

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
