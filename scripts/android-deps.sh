#!/usr/bin/env bash
# Makes what Maven cannot: puts the classes of every AAR the SDK uses (and their R classes) into
# build/android-libs.jar, and links their resources with the SDK's own src/main/res into
# build/resources.ap_ for Robolectric. Needs Debian's aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/.."
B=build
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$B/aar" "$B/aar-x" "$B/classes" "$B/gen" "$B/android-libs.jar"
mkdir -p "$B/aar" "$B/aar-x" "$B/classes" "$B/gen"

mvn -q dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory="$B/aar"

res_args=(-S src/main/res)
packages=()
for aar in "$B"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$B/aar-x/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$B/classes"
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$B/classes"; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads neither <id name=".."/> nor framework attributes newer than its framework-res.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"/d' {} +
        res_args+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$B/gen" -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$FRAMEWORK" --auto-add-overlay --non-constant-id --extra-packages "$extra" -F "$B/resources.ap_"
find "$B/gen" -name '*.java' > "$B/gen-sources.txt"
javac -nowarn -d "$B/classes" @"$B/gen-sources.txt"
rm -f "$B/classes/META-INF/MANIFEST.MF"
jar cf "$B/android-libs.jar" -C "$B/classes" .
echo "android-deps: $(ls "$B"/aar/*.aar | wc -l) AARs -> $B/android-libs.jar, $B/resources.ap_"
