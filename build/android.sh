#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks
# each AAR's classes into the class output, and links the app's resources with the AARs' ones
# through Debian's aapt, writing R for the app and for each AAR package that has resources.
# Usage: android.sh <basedir> <build directory>
set -euo pipefail
base=$1 out=$2
work=$out/android
rm -rf "$work" && mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"

unpack() { # aar, class output
    local aar=$1 dest=$2 name
    name=$(basename "$aar" .aar)
    mkdir -p "$work/aar/$name"
    unzip -q -o "$aar" -d "$work/aar/$name"
    for jar in "$work/aar/$name"/classes.jar "$work/aar/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ -d "$work/aar/$name/res" ] && [ -s "$work/aar/$name/R.txt" ]; then
        # framework-res.apk is API 29: leave out the folders for API 30 and later and the lines that
        # name newer framework attributes; aapt 1 reads an id only in its <item type="id"> form
        find "$work/aar/$name/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -r {} +
        find "$work/aar/$name/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
            -e '/android:lStar/d' -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g'
        res_dirs+=(-S "$work/aar/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/aar/$name/AndroidManifest.xml" | head -n 1)")
    fi
}

res_dirs=() packages=()
for aar in "$out"/aars/main/*.aar; do unpack "$aar" "$out/classes"; done
for aar in "$out"/aars/test/*.aar; do unpack "$aar" "$out/test-classes"; done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_dirs[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" \
    -F "$work/app.ap_"
