#!/bin/bash
# Unpacks each AAR's classes onto the class path (androidx.test's onto the tests' one) and runs aapt:
# R classes (with the support AARs' own R) and the resource package that Robolectric reads.
set -e
T=target
mkdir -p $T/classes $T/test-aar-classes $T/generated-sources/r $T/test-classes/com/android/tools
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  case $name in androidx.test.*) out=$T/test-aar-classes ;; *) out=$T/classes ;; esac
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -x 'META-INF/*' -d "$out" || [ $? = 11 ]
  done
done
res=
for lib in appcompat-v7 coordinatorlayout support-compat support-media-compat; do
  res="$res -S $(ls -d $T/aar-x/com.android.support.$lib-*/res)"
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/xkguard.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/xkguard.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
