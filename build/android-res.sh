#!/bin/sh
# Android part of the Maven build (called by maven-antrun-plugin):
# unpacks each AAR that maven-dependency-plugin copied, puts its classes on the
# class path, and builds R and the resource table with Debian's aapt.
# usage: android-res.sh <aar dir> <classes dir> <R source dir> <resources.ap_> <base dir>
set -e
aar=$1 classes=$2 gen=$3 out=$4 base=$5
splash=$base/node_modules/react-native-splash-screen/android/src/main
pkgs=org.devio.rn.splashscreen
mkdir -p "$classes" "$gen"
# The splash package's refs.xml declares launch_screen as a reference that the app's own layout
# is to replace; aapt would keep the reference, so it is left out.
rm -rf "$aar/splash-res" && cp -r "$splash/res" "$aar/splash-res" && rm -f "$aar/splash-res/values/refs.xml"
res="-S $base/src/main/res -S $aar/splash-res"
for f in "$aar"/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f")
  [ -f "$d/classes.jar" ] && (cd "$classes" && jar xf "$d/classes.jar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs=$pkgs:$pkg
  if [ -d "$d/res" ]; then
    # Debian's aapt is the first one: it knows <item type="id"> and not the <id> tag,
    # and its framework (API 29) has no android:lStar (API 31).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name=\("[^"]*"\)/>#<item type="id" name=\1/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res="$res -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" $res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out" --extra-packages "$pkgs"
