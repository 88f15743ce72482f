#!/usr/bin/env bash
# Android steps of the Maven build (pom.xml calls this at generate-sources), with Debian's aapt:
# unpacks every AAR that maven-dependency-plugin copied to target/aars, puts its classes on the
# class path (target/classes), and links src/main/res with the AARs' resources into R.java for
# se.av.buller, an R per library package, and target/app.ap_, the resource package that
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$target/classes" "$gen"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id> tags, format= on android: attributes in declare-styleables and forward
    # @id/ references in layouts; these edits touch only the unpacked copies.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<id name=("[^"]*")/<item type="id" name=\1/g' \
      -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*"[[:space:]]+(name="android:)/<attr \1/g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/app.ap_"

# The app's R classes are made extendable; each library's R classes extend them, so library code
# reads the same ids through its own package.
app_r=$gen/se/av/buller/R.java
sed -i 's/public static final class/public static class/' "$app_r"
types=$(grep -o 'public static class [a-z]*' "$app_r" | awk '{print $4}')
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = se.av.buller ] && continue
  mkdir -p "$gen/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for type in $types; do
      echo "  public static class $type extends se.av.buller.R.$type {}"
    done
    echo "}"
  } > "$gen/${pkg//.//}/R.java"
done
