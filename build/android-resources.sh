#!/bin/bash
# Unpacks the AAR dependencies (classes.jar into the class output folders, res for aapt) and runs aapt,
# which writes R (target/generated-sources/r) and the binary resources Robolectric loads (target/resources.ap_).
set -e
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
packages=() res=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$kind/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $out
    fi
    if [ $kind = main ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && [ -d "$d/res" ] && packages+=("$p")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages $extra} \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
