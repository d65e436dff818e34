#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their classes.jar onto the class path,
# their res into the resource package) and runs Debian's aapt to make R and
# the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=${1:-$base/target}
rm -rf $t/aar-x && mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
  n=$(basename "$aar" .aar)
  mkdir -p $t/aar-x/$n && unzip -q -o "$aar" -d $t/aar-x/$n
  case "$n" in androidx.test*) dest=$t/test-classes ;; *) dest=$t/classes ;; esac
  [ -f $t/aar-x/$n/classes.jar ] && unzip -q -o $t/aar-x/$n/classes.jar -d $dest -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]
  [ -d $t/aar-x/$n/res ] && [ -n "$(ls -A $t/aar-x/$n/res)" ] && res+=(-S $t/aar-x/$n/res)
  if [ -s $t/aar-x/$n/R.txt ] && [ $(wc -l < $t/aar-x/$n/R.txt) -gt 1 ]; then
    pkgs+=($(grep -o 'package="[^"]*"' $t/aar-x/$n/AndroidManifest.xml | cut -d'"' -f2))
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages $extra} \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.dmand.bookapp
PROPS
bash build/keystore.sh $t
