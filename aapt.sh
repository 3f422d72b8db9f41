#!/bin/bash
# Run by Maven (pom.xml) after dependency:copy-dependencies has put every .aar in target/aars: puts the
# classes of each .aar into target/classes, compiles the app's and the libraries' resources with aapt
# into target/resources.apk with R classes for the library packages, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/target"
rm -rf aar r
mkdir -p aar r classes
res=() packages=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt v1 does not know <id name=…/> in values.
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml

aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.apk -J r \
  --custom-package "${packages[0]}" --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d classes $(find r -name R.java)

mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/resources.apk
android_merged_manifest=$(cd ../src/main && pwd)/AndroidManifest.xml
android_custom_package=com.example.LarisToto
EOF
