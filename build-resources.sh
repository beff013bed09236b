#!/usr/bin/env bash
# Unpacks the support library AARs into target/classes and makes R and the resource package with aapt.
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/aar-unpacked"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-unpacked/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$(cd - >/dev/null; realpath "$aar")")
  fi
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "../aar-unpacked/$(basename "$d")/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
rm -rf "$t/classes/META-INF"
# Robolectric needs androidx.test's monitor, which is served only as an AAR: its classes go on the test classpath.
for aar in "$t"/test-aar/*.aar; do
  [ -f "${aar%.aar}.jar" ] || unzip -p "$aar" classes.jar > "${aar%.aar}.jar"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
