#!/usr/bin/env bash
# Build step (Maven's generate-sources): puts the classes of every AAR on the class path,
# compiles the AARs' and the app's resources with aapt2 into R classes and a resource apk,
# and tells Robolectric where the manifest and the apk are.
set -euo pipefail
base=$1 framework=$2
target=$base/target
flat=$target/flat
rm -rf "$target/aar" "$flat"
mkdir -p "$target/aar" "$flat" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
packages=()
resources=()
unpack() { # folder of .aar files, classes folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$target/aar/$name
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
        done
        if [ "$2" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
            resources+=(-R "$flat/$name.zip")
        fi
        if [ "$2" = "$target/classes" ] && [ -s "$dir/R.txt" ]; then
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            [ "$package" = androidx.cardview ] || packages+=("$package")
        fi
    done
}
unpack "$target/aar-files" "$target/classes"
unpack "$target/test-aar-files" "$target/test-classes"
aapt2 compile --dir "$base/src/main/res" -o "$flat/zz-app.zip"
extra=$(IFS=:; echo "${packages[*]}")
# The app runs as BuildConfig.APPLICATION_ID; its classes and R stay in com.galletor.galletor.
sed -e 's/package="com.galletor.galletor"/package="com.teos.manage"/' \
    -e 's/android:name="\./android:name="com.galletor.galletor./' "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt2 link -o "$target/resources.ap_" -I "$framework" --manifest "$target/AndroidManifest.xml" \
    --custom-package com.galletor.galletor \
    -A "$base/src/main/assets" --auto-add-overlay --java "$target/generated-sources/r" \
    --extra-packages "$extra" "${resources[@]}" -R "$flat/zz-app.zip"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.galletor.galletor
PROPS
