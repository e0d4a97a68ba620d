#!/usr/bin/env bash
# The Android build steps that Maven lacks, run by pom.xml before the compile: unpacks the AARs and
# jars that maven-dependency-plugin copied into target/aar/{main,test} onto the class paths, links
# the app's and the libraries' resources with Debian's aapt into the resource apk, compiles the
# libraries' R classes (src/main/java/com/raldelor/apps/R.java stays the app's R) and points
# Robolectric at the manifest and the apk.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar/x" "$t/gen"
mkdir -p "$t/aar/x" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for kind in main test; do
  out=$t/classes
  [ $kind = test ] && out=$t/test-classes
  for f in "$t"/aar/$kind/*; do
    if [ "${f%.jar}" != "$f" ]; then unzip -qo "$f" -d "$out"; continue; fi
    d=$t/aar/x/$kind-$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
  done
done
# framework-res.apk is API 29: it has no android:lStar, and aapt v1 reads ids only as <item type="id">.
for v in "$t"/aar/x/*/res/values/values.xml; do
  sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$v"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/gen" -F "$t/resources.ap_"
rm "$t/gen/com/raldelor/apps/R.java"
find "$t/gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$t/classes"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.raldelor.apps
EOF
