# Unpacks the AARs (classes into the class path, res for aapt), then makes R classes and the resource apk with aapt,
# and the Java of the AIDL interfaces with aidl.
set -e
t=${1:-target}; mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
S=""; P=""
for f in $t/aar-files/*.aar; do n=$(basename "$f" .aar); d=$t/aar/$n
  [ -d $d ] || { mkdir -p $d; unzip -q -o "$f" -d $d; }
  [ -f $d/classes.jar ] && for c in classes aar-classes; do unzip -q -o $d/classes.jar -d $t/$c -x "META-INF/*"; done
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then S="$S -S $d/res"; p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2); P="$P:$p"; fi
done
for f in $t/aar-test-files/*.aar; do n=$(basename "$f" .aar); d=$t/aar/$n; mkdir -p $d; unzip -q -o "$f" -d $d; unzip -q -o $d/classes.jar -d $t/test-classes -x 'META-INF/*'; done
# assets: the app's own, merged with those the AARs ship (e.g. the date/time picker's fonts), as an Android build does
rm -rf $t/assets; mkdir -p $t/assets; cp -r src/main/assets/. $t/assets/
for d in $t/aar/*/assets; do [ -d $d ] && cp -rn $d/. $t/assets/; done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.bratanex.dialer\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
# AIDL: android.os.Bundle is declared as a parcelable for aidl
mkdir -p $t/aidl-include/android/os; echo 'package android.os; parcelable Bundle;' > $t/aidl-include/android/os/Bundle.aidl
for f in $(find src/main/aidl -name '*.aidl'); do aidl --lang=java -I$t/aidl-include -Isrc/main/aidl -o $t/generated-sources/aidl $f; done
