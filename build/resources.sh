#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that maven-dependency-plugin copied to
# target/aar on the class path, links the app's res/ with theirs through Debian's aapt (R.java for the app and
# every library, the resource apk) and tells Robolectric where that apk is.
set -euo pipefail
framework=$1
top=$(pwd); t=$top/target
rm -rf "$t/aar-res" "$t/generated-sources/r"; mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res_args=(); packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar); d=$t/aar/$name/
  [ "$d" -nt "$aar" ] || { rm -rf "$d"; unzip -qo "$aar" -d "$d"; }
  dest=$t/classes; case $name in monitor|espresso-*) dest=$t/test-classes ;; esac
  for jar in "$d"classes.jar "$d"libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
  [ "$dest" = "$t/classes" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt1 refuses three things that newer library res/ use: rewrite them on a copy.
  cp -r "$d/res" "$t/aar-res/$name"
  find "$t/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$t/aar-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res_args+=(-S "$t/aar-res/$name")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -I "$framework" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" "${assets[@]}" --custom-package com.spotyfa.app --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/app.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/app.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.spotyfa.app
EOF
