#!/usr/bin/env bash
# Run by Maven (exec plugin, generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
# classes.jar onto the class path (target/classes; the test-only ones onto target/test-classes), and makes the R
# classes and the resource package with Debian's aapt from the manifest, src/main/res and the AARs' res.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/r
IDS=$T/aar-ids/values
mkdir -p "$GEN" "$IDS" $T/classes $T/test-classes
TEST_ONLY=" monitor "
res=()
pkgs=com.jalnolix.mobiletogether
ids=""
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/$name
  if [ ! -f "$dir/AndroidManifest.xml" ] || [ "$aar" -nt "$dir/AndroidManifest.xml" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "../$name.aar")
  fi
  out=$T/classes
  case "$TEST_ONLY" in *" $name "*) out=$T/test-classes;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -d "$dir/res" ] || continue
  pkgs="$pkgs:$pkg"
  # aapt can't read the <id name=.../> tag: those AARs' ids are given as <item type="id"/> instead of their res
  if grep -q '<id name=' "$dir/res/values/values.xml" 2>/dev/null; then
    ids="$ids$(sed -n 's|.*<id name="\([^"]*\)"/>.*|    <item type="id" name="\1"/>|p' "$dir/res/values/values.xml")"$'\n'
  else
    res+=(-S "$dir/res")
  fi
done
printf '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s</resources>\n' "$ids" > $IDS/ids.xml
aapt package -f -m -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $T/aar-ids \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages "$pkgs" \
  -F $T/resources.ap_
