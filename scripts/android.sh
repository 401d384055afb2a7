#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class paths (test-only ones on the test
# class path) and makes R and target/resources.ap_ with Debian's aapt from the app's and the AARs' resources.
set -euo pipefail
t=target
rm -rf $t/aar/x
res=()
pkgs=()
for kind in main test; do
  out=$t/classes
  [ $kind = test ] && out=$t/test-classes
  mkdir -p $out
  for aar in $t/aar/$kind/*.aar; do
    n=$(basename "$aar" .aar)
    [ $kind = test ] && [ -e $t/aar/main/$n.aar ] && continue
    d=$t/aar/x/$n
    mkdir -p $d && unzip -qo "$aar" -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $kind = test ] && continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
    if [ -d $d/res ]; then
      # aapt v1 knows neither <id name=".."/> in values nor android:lStar (API 31).
      find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
        -e 's/android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' {} +
      res+=(-S $d/res)
    fi
  done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --custom-package com.sylerel.medical.app \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J $t/generated-sources/r -F $t/resources.ap_
