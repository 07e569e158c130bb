#!/bin/sh
# Run by Maven: puts each AAR's classes in the output folder (Maven puts no AAR on a class path),
# and compiles the app's and the AARs' resources with aapt into R classes and a resource apk.
set -e
cd target
mkdir -p classes r
res= pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  [ -n "$(ls -A $d/res 2>/dev/null)" ] && res="$res -S $d/res"
  [ -s $d/R.txt ] && pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.apk \
  --extra-packages $(printf '%s\n' $pkgs | sort -u | paste -sd:)
javac -nowarn -d classes $(find r -name R.java)
