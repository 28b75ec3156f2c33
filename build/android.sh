#!/usr/bin/env bash
# Android build step that Maven runs before compiling (pom.xml, generate-sources), on the AARs that
# maven-dependency-plugin copied into target/aar (the app's) and target/aar-test (the tests'):
# puts their classes on the class paths, makes R for the app and every library package and the
# resource file with one aapt call, tells Robolectric where they are, and makes the TLS key store
# that the Cognito stand-in serves and the tests trust.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"
unpack() { # $1: AAR file, $2: class output folder; leaves the AAR's files in a folder beside it
    rm -rf "${1%.aar}" && mkdir "${1%.aar}" && (cd "${1%.aar}" && jar xf "$1")
    (cd "$2" && jar xf "${1%.aar}/classes.jar")
}
for aar in "$target"/aar-test/*.aar; do unpack "$aar" "$target/test-classes"; done

res=() packages=()
for aar in "$target"/aar/*.aar; do
    unpack "$aar" "$target/classes"
    aar=${aar%.aar}
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
rm "$target/generated-sources/r/com/larvalabs/myapps/Manifest.java" # the app holds its own

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.larvalabs.myapps
PROPS

[ -f "$target/stand-in.p12" ] || keytool -genkeypair -keystore "$target/stand-in.p12" -storetype PKCS12 \
    -storepass stand-in -keypass stand-in -alias localhost -keyalg RSA -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 2>/dev/null
