#!/usr/bin/env bash
# Run by Maven at `initialize`, after maven-dependency-plugin copied the Android libraries to target/aar.
# 1. Unzips each AAR's classes.jar (and libs/*.jar) and each plain jar into target/classes, META-INF kept
#    (Kotlin's *.kotlin_module files and META-INF/services are needed at compile and run time).
# 2. Copies each AAR's res/, mended for Android 10's aapt, and notes its package.
# 3. Runs Debian's aapt over the app's and the libraries' resources: R.java for every package into
#    target/generated-sources/r, and target/resources.ap_ for Robolectric.
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r"

if [ ! -f "$T/aar-res/.done" ]; then
  tmp=$(mktemp -d)
  for f in "$T"/aar/*.aar; do
    name=$(basename "$f" .aar)
    rm -rf "$tmp"/*; unzip -qo "$f" -d "$tmp"
    [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$T/classes" || true
    for j in "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" || true; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
      mkdir -p "$T/aar-res/$name"; cp -r "$tmp/res" "$T/aar-res/$name/"
      echo "$pkg" > "$T/aar-res/$name/package"
      # Android 10's aapt: no <id name=.../> shorthand, no API 31 attribute lStar
      find "$T/aar-res/$name/res" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    fi
  done
  # signatures dropped; unzip's warning (and exit 11) when a jar has none is expected
  for j in "$T"/aar/*.jar; do unzip -qo "$j" -d "$T/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true; done
  rm -rf "$tmp"; touch "$T/aar-res/.done"
fi

args=(); pkgs=()
for d in "$T"/aar-res/*/; do args+=(-S "$d/res"); pkgs+=("$(cat "$d/package")"); done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
