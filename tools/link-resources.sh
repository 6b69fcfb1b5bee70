#!/bin/bash
# Run by Maven in generate-sources (pom.xml), after dependency:copy-dependencies has put every AAR in target/aar/.
#   tools/link-resources.sh TARGET_DIR [EXTRA_R_PACKAGE...]
# 1. unpacks each AAR to TARGET_DIR/aar/<name>/ and its classes.jar (and libs/*.jar) into TARGET_DIR/classes,
#    which Maven puts on the compile and test class paths;
# 2. links src/main/res and each AAR's res/ with aapt 1 against the API-29 framework-res.apk:
#    R.java for the app, for every library package that has an R.txt, and for EXTRA_R_PACKAGEs
#    -> TARGET_DIR/generated-sources/r;  the resources APK (with src/main/assets and the AARs' assets)
#    -> TARGET_DIR/resources.ap_;
# 3. writes TARGET_DIR/test-classes/com/android/tools/test_config.properties, telling Robolectric where they are;
# 4. links the Kotlin files named in tools/kotlin-sources.txt into TARGET_DIR/kotlin-src, which kotlinc compiles.
# Needs Debian's aapt, android-framework-res and unzip.
set -euo pipefail
T=$(realpath "$1"); shift
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$PWD/src/main/AndroidManifest.xml
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(); [ -d src/main/res ] && res=(-S "$PWD/src/main/res")   # first -S wins over the AARs' res
assets=(); [ -d src/main/assets ] && assets=(-A "$PWD/src/main/assets")
pkgs=("$@")
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -s "$d/R.txt" ]; then   # the library's classes use <its package>.R
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ]; then
    # What aapt 2 accepts in AARs and aapt 1 does not:
    #  <id name="x"/> (lifecycle 2.3, savedstate 1.1)               -> <item type="id" name="x"/>
    #  <attr format="..." name="android:x"/> (constraintlayout 2.x)  -> <attr name="android:x"/>
    #  @id/x above the @+id/x that declares it (material 1.4)       -> @+id/x
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's|<id name=|<item type="id" name=|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res+=(-S "$d/res")
  fi
  if [ -d "$d/assets" ]; then assets+=(-A "$d/assets"); fi   # e.g. the device-names database
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" "${res[@]}" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$MANIFEST" "$T/resources.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"
# 4. the Kotlin files of the build (tools/kotlin-sources.txt), linked into TARGET_DIR/kotlin-src for kotlinc
rm -rf "$T/kotlin-src"
while read -r kt; do
  [ -n "$kt" ] || continue
  mkdir -p "$T/kotlin-src/$(dirname "$kt")"
  ln -s "$PWD/src/main/java/$kt" "$T/kotlin-src/$kt"
done < tools/kotlin-sources.txt
