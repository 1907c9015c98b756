#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar-all (the app's own also in target/aar), puts their classes on the class paths, makes
# their resources readable to Debian's aapt (Android 10), links the app's resources with them into
# target/resources.ap_, writes R for the library packages, and points Robolectric at the result.
# Argument: the framework-res.apk to link against.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/lib-res" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/lib-res/values" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res_args=()
packages=()
ids=()
for aar in "$t"/aar-all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  # The tests' AARs (Robolectric's androidx.test) give classes only, to the test class path.
  out=$t/test-classes
  [ -f "$t/aar/$name.aar" ] && out=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ -f "$t/aar/$name.aar" ] || continue

  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # Packages whose classes use their own R get one from aapt; androidx.recyclerview's is checked in.
  if [ "$package" != androidx.recyclerview ] &&
     [ "$(unzip -p "$dir/classes.jar" | grep -ac "${package//.//}/R\\$")" != 0 ]; then
    packages+=("$package")
  fi
  [ -d "$dir/res" ] || continue
  # What aapt 1 (Android 10) can't read: folders for API 30 and up, <id> tags, format= on
  # android: attrs, percentages as dimens, and the android:lStar attr (kept under a name aapt takes,
  # so that the field core reads stays).
  rm -rf "$dir"/res/*-v3[0-9]
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
  # Layouts use @id/x before any @+id/x: every library id is declared up front.
  [ -f "$dir/R.txt" ] && ids+=($(awk '$2 == "id" { print $3 }' "$dir/R.txt"))
  res_args+=(-S "$dir/res")
done

{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  printf '    <item type="id" name="%s"/>\n' $(printf '%s\n' "${ids[@]}" | sort -u)
  echo '</resources>'
} > "$t/lib-res/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res -S "$t/lib-res" "${res_args[@]}" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's R is checked in with its numbers, and public.xml gives the table the same ones.
rm -f "$t/generated-sources/r/com/ixretia/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ixretia
EOF
