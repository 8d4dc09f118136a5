#!/usr/bin/env bash
# Build-time helper called by exec-maven-plugin.
#   android-prep.sh fetch     <basedir> <builddir> <capacitorVersion>   (initialize)
#   android-prep.sh resources <basedir> <builddir> <frameworkRes>       (generate-sources)
set -euo pipefail

cmd="$1"; base="$2"; T="$3"; shift 3

case "$cmd" in
fetch)
  ver="$1"
  rm -rf "$T/aars"   # copy-dependencies (runs next, same phase) never deletes stale AARs
  dest="$T/npm"
  if [ -f "$dest/.version" ] && [ "$(cat "$dest/.version")" = "$ver" ] && [ -d "$dest/package/capacitor/src/main/java" ]; then
    echo "[android-prep] @capacitor/android@$ver already unpacked"; exit 0
  fi
  rm -rf "$dest"; mkdir -p "$dest"
  ( cd "$dest" && npm pack --silent "@capacitor/android@$ver" >/dev/null )
  tar xzf "$dest"/capacitor-android-"$ver".tgz -C "$dest"
  echo "$ver" > "$dest/.version"
  echo "[android-prep] unpacked @capacitor/android@$ver into $dest/package"
  ;;

resources)
  fwres="$1"
  [ -f "$fwres" ] || { echo "missing $fwres: apt-get install aapt android-framework-res" >&2; exit 1; }
  command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt" >&2; exit 1; }
  cap="$T/npm/package/capacitor/src/main"
  ex="$T/aar-exploded"; rm -rf "$ex"; mkdir -p "$ex"
  mkdir -p "$T/classes" "$T/test-classes"
  resargs=(); pkgs=("com.getcapacitor.android")
  # main AARs: classes -> classes, res -> aapt, package -> --extra-packages
  for aar in "$T"/aars/main/*.aar; do
    n=$(basename "$aar" .aar); d="$ex/$n"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*'; done
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> shorthand
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      resargs+=(-S "$d/res")
    fi
  done
  # test-only AARs (e.g. androidx.test:monitor from Robolectric): classes -> test-classes
  for aar in "$T"/aars/all/*.aar; do
    n=$(basename "$aar")
    [ -f "$T/aars/main/$n" ] && continue
    d="$ex/test-${n%.aar}"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/test-classes"
  done
  # merged assets: Capacitor's (native-bridge.js) + the app's
  as="$T/merged-assets"; rm -rf "$as"; mkdir -p "$as"
  cp -r "$cap/assets/." "$as/"; cp -r "$base/src/main/assets/." "$as/"
  gen="$T/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen"
  extra=$(IFS=:; echo "${pkgs[*]}" | tr ':' '\n' | sort -u | paste -sd: -)
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$cap/res" "${resargs[@]}" \
    -I "$fwres" -A "$as" -J "$gen" --extra-packages "$extra" \
    -F "$T/resources.ap_"
  # the app's own R.java is committed with fixed numbers; aapt's copy of it is not used
  rm -f "$gen/com/fentatec/retail/R.java"
  tr_dir="$T/generated-test-resources/com/android/tools"; mkdir -p "$tr_dir"
  cat > "$tr_dir/test_config.properties" <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$as
android_resource_apk=$T/resources.ap_
android_custom_package=com.fentatec.retail
EOT
  ;;
*) echo "unknown command $cmd" >&2; exit 2;;
esac
