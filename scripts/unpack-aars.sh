#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project folder.
# 1. Expands each AAR listed in target/aars.txt (dependency:list): its classes.jar and libs/*.jar go into
#    target/classes (compile/provided scope) or target/test-classes (test scope); skipped when the list is unchanged.
# 2. One aapt run: app res + the AARs' (patched) res + src/main/assets -> target/resources.ap_, and the
#    AARs' R classes -> target/generated-sources/aapt (compiled by javac). aapt's own com/lanlano/app/R.java
#    is dropped: the committed src/main/java/com/lanlano/app/R.java is the app's R.
set -euo pipefail
shopt -s nullglob
T=target A=target/aars GEN=target/generated-sources/aapt
mkdir -p "$T/classes" "$T/test-classes" "$A"
if ! cmp -s "$T/aars.txt" "$A/done.txt"; then
  rm -rf "${A:?}"/*
  : > "$A/packages.txt"
  grep ':aar:' "$T/aars.txt" | while IFS=: read -r g a _ _ scope file; do
    d="$A/${g// /}_$a" out="$T/classes"
    [ "$scope" = test ] && out="$T/test-classes"
    unzip -qo "$file" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$out"; done
    # Debian's aapt (framework API 29) rejects <id name=".."/> and the framework attr android:lStar (API 31)
    for f in "$d"/res/values*/*.xml; do
      sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
             -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$f"
    done
    if [ -s "$d/R.txt" ]; then sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> "$A/packages.txt"; fi
  done
  cp "$T/aars.txt" "$A/done.txt"
fi
args=(-S src/main/res)
for r in "$A"/*/res; do args+=(-S "$r"); done
if [ -d src/main/assets ]; then args+=(-A src/main/assets); fi
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" \
  --extra-packages "$(paste -sd: "$A/packages.txt")" -F "$T/resources.ap_"
rm -f "$GEN/com/lanlano/app/R.java"
