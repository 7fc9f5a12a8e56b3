#!/usr/bin/env bash
# Build step that Maven runs before compiling: unpacks the AARs that Maven copied to target/aar, puts their
# classes on the classpath (target/classes), and compiles the app's resources with theirs through Debian's
# aapt into the R classes and resources.ap_, with the file that tells Robolectric where these are.
set -eu
cd target
mkdir -p classes assets generated-sources/r test-classes/com/android/tools
res=(); packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../${aar#aar/}")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd classes && jar xf "../$jar"); fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  # old aapt rejects <id name="x"/>; <item type="id" name="x"/> means the same
  grep -lr '<id name=' "$dir" --include='*.xml' | xargs -r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_merged_assets=$PWD/assets
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.ellenia.dizzyLanchonete
CONFIG
