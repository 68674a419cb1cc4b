#!/bin/bash
# Build step (run by Maven at generate-sources): unpacks the AARs that Maven fetched (classes onto
# the class path, resources into one aapt run that writes R), and lays the sources to compile in
# target/src: src/main/java and stubs/main, less the files named in the arguments (build.excludes).
set -e
T=$1; shift; mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar
S=""; P=""
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  [ -d $d ] || { mkdir -p $d; unzip -q -o "$f" -d $d
    # aapt1 reads ids only in the older form <item type="id"/>
    [ -d $d/res ] && find $d/res -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +; }
  dest=$T/classes; case $n in monitor-*|core-1.*-test*|runner-*|ext-junit*) dest=$T/test-classes;; esac
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $dest
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
# assets: the AARs' and the app's, merged as the Android build merges them
rm -rf $T/assets; mkdir -p $T/assets
for d in $T/aar/*/assets src/main/assets; do [ -d $d ] && cp -r $d/. $T/assets/; done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ ${P:+--extra-packages ${P#:}}
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=nortetor.app
P
rm -rf $T/src; mkdir -p $T/src
cp -r src/main/java/. $T/src/
[ -d stubs/main ] && cp -r stubs/main/. $T/src/
for x in $*; do rm -rf "$T/src/$x"; done
