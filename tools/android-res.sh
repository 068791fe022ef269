#!/bin/sh
# Unpacks the aar libraries that Maven copied into target/aar-files (their classes go into
# target/classes), then packs src/main/res with every library's res into target/resources.ap_
# with Debian's aapt and writes the libraries' R classes into target/generated-sources/r.
set -e
T=target
mkdir -p $T/aars $T/classes $T/generated-sources/r
res="" pkgs=""
for aar in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    # this aapt is older than the libraries: spell ids the old way, drop the attribute it lacks
    find "$d/res" -name 'values*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} + 2>/dev/null || true
  fi
  [ -d "$d/res" ] && res="$res -S $d/res"
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $T/generated-sources/r -F $T/resources.ap_
# the app's own R.java (src/main/java) keeps its fixed ids; aapt's copy would clash with it
rm -f $T/generated-sources/r/com/evnotia/android/R.java
