#!/usr/bin/env bash
# Android steps that Maven has no plug-in for here: unpacks the AARs that the dependency plug-in
# copied to target/aar, puts their classes on the class path (target/classes; the test-only
# androidx ones in target/test-classes) and compiles the app's resources, stubs/res and the AARs'
# res with Debian's aapt into target/resources.ap_ (read by Robolectric), generating R for the app,
# the framework stand-in and every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
if [ -d stubs/res ]; then res+=(-S stubs/res); fi
pkgs=com.torlatec.framework
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    case "$name" in androidx.*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
    -J "$t/generated-sources/r" --extra-packages "$pkgs" -F "$t/resources.ap_"
# aapt writes a Manifest class for the declared permission; the app keeps its own.
rm -f "$t/generated-sources/r/com/torlatec/ironking/Manifest.java"
