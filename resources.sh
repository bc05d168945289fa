#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes on the class path (test-only AARs on the test class path), compiles the app's
# and the libraries' resources with Debian's aapt into target/resources.ap_, makes the libraries'
# R classes, and tells Robolectric where the manifest and the resources are.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for aar in $t/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -n 1)")
    if [ -d "$d"/res ]; then
      # aapt (v1) does not know aapt2's shorthand <id name="x"/>.
      find "$d"/res -path '*values*' -name '*.xml' \
        -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
      res+=(-S "$d"/res)
    fi
  done
done
rm -rf $t/generated-sources/r
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
# The app's R stays src/main/java/de/minenia/mayfly/R.java, whose ids public.xml pins.
rm -f $t/generated-sources/r/de/minenia/mayfly/R.java
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=de.minenia.mayfly
PROPS
