#!/usr/bin/env bash
# Build step the pom runs at generate-sources: bash android.sh MAIN_AARS TEST_AARS (each ':'-separated).
# Puts each AndroidX AAR's classes on Maven's class paths (main ones in target/classes, test ones in
# target/test-classes), builds the resource APK with Debian's aapt, compiles the libraries' R classes
# and tells Robolectric where the APK is.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar/main" "$t/aar/test" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"

unpack() { # scope, aar list, class folder
    local IFS=:
    for aar in $2; do
        local d="$t/aar/$1/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$3"; fi
        done
    done
}
unpack main "$1" "$t/classes"
unpack test "${2:-}" "$t/test-classes"

# aapt v1 reads neither AAPT2's <id/> tag nor the API 31 attribute android:lStar.
find "$t/aar/main" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name=#<item type="id" name=#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#android:lStar#android_lStar#g' {} +

res=() packages=()
for d in "$t"/aar/main/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/resources.ap_" -J "$t/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The app's own R class is the hand-written one in src/main/java.
rm "$t/gen/com/brilevio/alkeapps/R.java"
find "$t/gen" -name R.java -print0 | xargs -0 javac -nowarn --release 17 -d "$t/classes"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.brilevio.alkeapps
EOF
