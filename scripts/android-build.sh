#!/usr/bin/env bash
# Build step called by pom.xml. "main": unpacks the AARs onto the class path, runs aapt for R and the
# resource package that Robolectric reads, and writes BuildConfig. "test": unpacks the test AARs.
# Usage: android-build.sh main|test <build dir> <framework-res.apk> <debug>
set -euo pipefail
mode=$1; out=$2
if [ "$mode" = test ]; then
    t=$out/aar/test; rm -rf "$t"; mkdir -p "$t" "$out/test-classes"
    for f in "$out"/aar/test-files/*.aar; do
        [ -f "$f" ] || continue
        d=$t/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out/test-classes" -x 'META-INF/*'; fi
    done
    exit 0
fi
aars=$out/aar/main; rm -rf "$aars"; mkdir -p "$aars" "$out/classes" "$out/generated-sources/r"
res=(); pkgs=io.particle.android.sdk.devicesetup
for f in "$out"/aar/main-files/*.aar; do
    d=$aars/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$3" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$pkgs"
b=$out/generated-sources/r/com/dalravio/ori; mkdir -p "$b"
cat > "$b/BuildConfig.java" <<JAVA
package com.dalravio.ori;

public final class BuildConfig {
    public static final boolean DEBUG = $4;
}
JAVA
