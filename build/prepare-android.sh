#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after the AARs are copied to target/android/aars:
# unpacks each AAR, puts its classes in target/classes, rewrites the resource forms that Debian's aapt v1
# rejects, merges the assets with fabric.js from npm, and runs aapt to make R.java and the resource
# package that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
out=$base/target/android
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aar" "$out/res" "$base/target/classes" "$base/target/generated-sources/r"

res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir" "$out/res/$name"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        touch "$dir/.done"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$base/target/classes"
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res=$out/res/$name
        if [ ! -d "$res" ]; then
            cp -r "$dir/res" "$res"
            # aapt v1 wants <item type="id"> for ids, no format on android: attrs, and @+id in layouts.
            find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
            find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
        res_args+=(-S "$res")
    fi
done

# fabric.js comes from npm (package.json); the editor pages load it from the app's assets.
if [ ! -f node_modules/fabric/dist/fabric.min.js ]; then
    npm ci --omit=optional --ignore-scripts --no-audit --no-fund
fi
rm -rf "$out/assets"
cp -r src/main/assets "$out/assets"
cp node_modules/fabric/dist/fabric.min.js "$out/assets/"

extra=$(IFS=:; echo "${packages[*]}")
printf '%s\n%s\n' "${res_args[*]}" "$extra" > "$out/aapt-inputs.txt"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" -A "$out/assets" \
    --extra-packages "$extra" \
    -J "$base/target/generated-sources/r" -F "$out/resources.ap_"

mkdir -p "$base/target/test-classes/com/android/tools"
cat > "$base/target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.evvivik.weddingcardmaker
EOF
