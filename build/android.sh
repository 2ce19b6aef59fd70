#!/usr/bin/env bash
# Maven puts no AAR on a class path, so this unpacks each AAR the build resolved, puts its
# classes where compile (or, for the test libraries, the tests) see them, and compiles the app's
# resources together with every AAR's with Debian's aapt: R.java for the app and for each library
# package, and the resource package that Robolectric reads.
# Usage: build/android.sh <project dir> <build dir>
set -euo pipefail
base=$1 out=$2
res=(-S "$base/src/main/res") pkgs=()
mkdir -p "$out/aars" "$out/classes" "$out/test-aar-classes" "$out/generated-sources/r" "$out/assets"
for aar in "$out"/aar-files/*.aar; do
    d="$out/aars/$(basename "$aar" .aar)"
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    case $(basename "$d") in androidx.test.*) classes="$out/test-aar-classes" ;; *) classes="$out/classes" ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --no-version-vectors
