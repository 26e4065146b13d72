#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the classpath, makes R and the
# resource apk with aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/assets" "$t/generated-sources/r"

unpack() { # unpack <aar dir> <classes dir>: each AAR's classes.jar and libs/*.jar
  for aar in "$1"/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
  rm -f "$2"/META-INF/*.kotlin_module
}
unpack "$t/aar" "$t/classes"
unpack "$t/test-aar" "$t/test-classes"

res=(-S src/main/res)
packages=()
for d in "$t"/aar/*/; do
  # aapt 1 reads ids only as <item type="id" .../>.
  if [ -f "$d/res/values/values.xml" ]; then
    sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' "$d/res/values/values.xml"
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.solvalix
PROPS
