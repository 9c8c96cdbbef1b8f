#!/usr/bin/env bash
# Puts the AAR libraries on Maven's class paths and makes R and the resource apk with Debian's aapt
# (no Android SDK here). Called by the pom in generate-sources: android-resources.sh <target dir>.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
work="$target/aar"
# Nothing to do when the resources are older than the last run.
if [ -f "$target/resources.ap_" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$0" -newer "$target/resources.ap_")" ]; then
    exit 0
fi
rm -rf "$work" && mkdir -p "$work/res" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res_args=()
packages=()
for scope in main test; do
    out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name="$(basename "$aar" .aar)"
        [ "$scope" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
        dir="$work/$name"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
        done
        rm -f "$out/module-info.class"
        if [ -f "$dir/AndroidManifest.xml" ]; then
            pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
            [ -n "$pkg" ] && packages+=("$pkg")
        fi
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # This aapt reads neither the <id name="x"/> shorthand nor android:lStar (API 31).
            cp -r "$dir/res" "$work/res/$name"
            find "$work/res/$name" -name '*.xml' -exec sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
                -e '/<attr name="android:lStar"/d' -e 's| android:lStar="[^"]*"||g' {} +
            res_args+=(-S "$work/res/$name")
        fi
    done
done
extra="$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^cz\.pelvimex\.ai$' | paste -sd: -)"
mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=cz.pelvimex.ai
PROPS
