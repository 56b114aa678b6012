#!/bin/sh
# Makes the R classes and the resource package (target/app.ap_) with Debian's aapt:
# unpacks each AAR in target/aars, puts its classes into target/classes and links its resources.
set -e
T=target
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/generated-sources/r
RES=""
PKGS="com.obronex.shared"
for aar in $T/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aar-x/$n
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -q -o "../aar-x/$n/classes.jar" -x 'META-INF/*' >/dev/null)
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd $T/classes && unzip -q -o "../../$j" -x 'META-INF/*' >/dev/null); done
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    mkdir -p "$d/res"
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS:$p"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  --extra-packages "$PKGS" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/app.ap_
rm -f $T/aars/*.aar
