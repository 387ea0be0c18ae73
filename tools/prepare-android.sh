#!/usr/bin/env bash
# Build step for Maven (generate-sources): puts the classes of the support library AARs on the class path
# and makes R.java and the resource apk with Debian's aapt (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=() pkgs=(biz.mosil.webtools com.velveza.ui.downloadhelper)
for aar in "$T"/aar-deps/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
    done
    rm -f "$T/classes/module-info.class"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
# apklibs (e.g. PullToRefresh) are zips of sources and res: the pom adds their src as a source root.
for apk in "$T"/aar-deps/*.apklib; do
  [ -f "$apk" ] || continue
  d="$T/apklib/$(basename "$apk" .apklib)"
  if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -qo "$apk" -d "$d"; fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
