#!/usr/bin/env bash
# Compiles the app's resources together with those of the unpacked AARs, the way an
# Android build would: R.java for every library package (one id space; the app's own R.java is
# committed with fixed ids, so aapt's copy of it is deleted), a resources.ap_ for Robolectric, and Robolectric's test_config.properties.
# Also unpacks the AARs first (plexus-archiver cannot).
# usage: aapt.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1; target=$2; fw=$3
command -v aapt >/dev/null && [ -f "$fw" ] || {
  echo "aapt.sh: needs Debian's aapt and $fw: apt-get install aapt android-framework-res" >&2; exit 1; }
JAR="${JAVA_HOME:+$JAVA_HOME/bin/}jar"
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
# unpack every AAR copied by maven-dependency-plugin into target/aar/{main,all}/<artifactId>/
for scope in main all; do
  rm -rf "$target/aar/$scope"; mkdir -p "$target/aar/$scope"
  for f in "$target/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d="$target/aar/$scope/$(basename "$f" .aar)"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$f")
    # aapt (v1) knows no <id name="x"/> short form that aapt2-built AARs use
    if [ -d "$d/res/values" ]; then
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "$d"/res/values/*.xml
      # Debian's framework-res.apk is API 29: it lacks android:lStar (API 31), used by androidx.core
      sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>##g' "$d"/res/values/*.xml
    fi
  done
done
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$target"/aar/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # R classes are needed only for libraries that declare symbols (R.txt not empty)
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$fw" "${res_args[@]}" \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
rm -f "$gen/com/zenrefen/fiado/R.java"
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenrefen.fiado
PROPS
echo "aapt: $((${#res_args[@]}/2)) res dirs, R for ${#pkgs[@]} library packages"
