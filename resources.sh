#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar, adds
# their classes to target/classes, and links the app's and the libraries' resources with Debian's
# aapt into target/android/resources.apk and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p aar classes android generated-sources/aapt
find aar -mindepth 1 -maxdepth 1 -type d -exec rm -rf {} +
res=(-S ../src/main/res) packages=()
for aar in aar/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"; rm "$aar"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] || continue
    # aapt1 reads neither the <id name=".."/> shorthand nor the framework attribute android:lStar.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -s "$dir/R.txt" ] && [ "$package" != androidx.media3.ui ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F android/resources.apk \
    -J generated-sources/aapt --custom-package androidx.media3.ui --extra-packages "$extra"
