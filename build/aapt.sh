#!/usr/bin/env bash
# Unpacks each support-library AAR copied into $1/aars (classes into $1/classes) and runs aapt
# over the app's resources and theirs: R classes into $1/generated-sources/r, the packaged
# resources into $1/resources.ap_ (read by Robolectric). The test-only AARs in $1/test-aars
# (Robolectric's androidx.test) give their classes to $1/test-aar-classes.
set -euo pipefail
out=$1
classes=$out/classes exploded=$out/exploded-aars rdir=$out/generated-sources/r
mkdir -p "$classes" "$rdir" "$exploded"
res=() packages=()
for aar in "$out"/aars/*.aar; do
    dir=$exploded/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"; done
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$out"/test-aars/*.aar; do
    [ -f "$out/aars/$(basename "$aar")" ] && continue
    unzip -q -o "$aar" classes.jar -d "$exploded/test" && unzip -q -o "$exploded/test/classes.jar" -d "$out/test-aar-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$out/resources.ap_" \
    --extra-packages "$extra"
