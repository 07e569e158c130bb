#!/bin/sh
# Run by Maven: unpacks the AARs' classes and compiles their resources and the app's with aapt.
set -e
cd target
mkdir -p classes r
res= pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && res="$res -S $d/res"
  [ -s $d/R.txt ] && pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.apk \
  --extra-packages $(printf '%s\n' $pkgs | sort -u | paste -sd:)
javac -nowarn -d classes $(find r -name R.java)
