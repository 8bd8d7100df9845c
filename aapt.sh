#!/bin/bash
# Unpacks the support-library AARs, puts their classes beside the app's, and compiles the app's
# resources with theirs into R.java and an .ap_ that Robolectric reads.
set -e
cd "$(dirname "$0")"
out=target/generated-sources/r; mkdir -p $out target/aar target/classes target/test-classes/com/android/tools
libs=(); pkgs=()
for a in target/aars/*.aar; do
  d=target/aar/$(basename "$a" .aar); rm -rf "$d"; unzip -qo "$a" -d "$d"
  case "$d" in *.monitor) dest=target/test-classes ;; *) dest=target/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $dest -x 'META-INF/*'
  [ -d "$d/res" ] && libs+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay -J $out -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${libs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talrobex.dualspacepro
P
