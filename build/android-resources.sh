#!/usr/bin/env bash
# Maven step before compiling: unpacks the AARs that the dependency plugin copied, puts their
# classes on the class paths (androidx.test's on the tests' only), and has Debian's aapt build the
# app's resources: the R classes, the resource apk, and the test_config.properties through which
# Robolectric finds them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S "$base/src/main/res")
packages=com.sptek.stb.iptvplayer2

for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  case $(basename "$dir") in
    androidx.test*) unzip -q -o "$dir/classes.jar" -d "$target/test-classes"; continue ;;
  esac
  unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  # androidx.cardview's R stands in src/main/java.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.cardview ]; then packages+=":$package"; fi
done

# aapt 10 rejects a re-declared android: attribute that carries a format.
sed -i -E 's/<attr format="[^"]*" (name="android:[A-Za-z]+")/<attr \1/g' "$target"/aar/*constraintlayout-2*/res/values/values.xml

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=android.sptek.stb.iptvplayer2
CONFIG
