#!/usr/bin/env bash
# Android part of the Maven build; run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin (initialize) has written the paths of all AARs in the dependency tree to
# target/aar/main.txt (compile + runtime scope) and target/aar/test.txt (test scope only).
#  1. unzips every AAR to target/aar/<scope>/<name>/ and its classes.jar (+ libs/*.jar) into
#     target/classes (main) or target/test-classes (test): Maven puts no AAR on a class path, but
#     the output directories are on it;
#  2. compiles src/main/res plus the res/ of every main AAR with Debian's aapt (v1) against the
#     API 29 framework-res.apk into target/aapt/resources.ap_, and writes R.java for the app
#     package and for each AAR's package into target/generated-sources/aapt;
#  3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
BASE=$(cd "${1:?basedir}" && pwd)
T=${2:-$BASE/target}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$T/generated-sources/aapt
OUT=$T/aapt

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

# 1. AARs -> class path directories
for scope in main test; do
  [ "$scope" = main ] && dest=$T/classes || dest=$T/test-classes
  tr ':' '\n' < "$T/aar/$scope.txt" | grep '\.aar$' > "$T/aar/$scope.list" || true
  if [ -f "$T/aar/$scope.done" ] && ! cmp -s "$T/aar/$scope.list" "$T/aar/$scope.done"; then
    rm -rf "$dest" "$T/aar/$scope"   # the set of AARs changed: drop classes of the old ones
  fi
  mkdir -p "$dest" "$T/aar/$scope"
  while read -r aar; do
    d=$T/aar/$scope/$(basename "$aar" .aar)
    [ -f "$d/.done" ] && continue
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    if [ -d "$d/res" ]; then
      # resources for API 30+ (values-v31, color-v31, ...) can't link against API 29's framework
      find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
        -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
      # spellings of newer AARs that aapt v1 rejects, rewritten to ones it reads:
      # <id name="x"/>; format="..." on a framework attr; a fraction in <dimen>
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      # layouts that use @id/x before the layout that makes it (@+id/x): declare all ids up front
      if [ -f "$d/R.txt" ] && [ -d "$d/res/values" ]; then
        grep -rhoE 'name="[^"]+" type="id"|type="id" name="[^"]+"' "$d/res"/values*/ \
          | sed -E 's/.*name="([^"]+)".*/\1/' > "$d/ids.declared" || true
        { echo '<resources>'
          awk 'FILENAME == ARGV[1] { have[$1] = 1; next }
               $2 == "id" && !($3 in have) { print "<item type=\"id\" name=\"" $3 "\"/>" }' "$d/ids.declared" "$d/R.txt"
          echo '</resources>'; } > "$d/res/values/aapt-ids.xml"
      fi
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -s "$j" ] && { unzip -qo "$j" -d "$dest" || [ $? -eq 1 ]; }  # exit 1 is a warning (e.g. an empty classes.jar)
    done
    touch "$d/.done"
  done < "$T/aar/$scope.list"
  cp "$T/aar/$scope.list" "$T/aar/$scope.done"
done

# 2. resources: the app's res/ first (it wins), then each AAR's
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
dirs=()
while read -r aar; do dirs+=("$T/aar/main/$(basename "$aar" .aar)"); done < "$T/aar/main.list"
args=(-S "$BASE/src/main/res")
for d in "${dirs[@]}"; do [ -d "$d/res" ] && args+=(-S "$d/res"); done
# assets: the app's own, then each AAR's (e.g. libphonenumber's metadata), merged into one folder
rm -rf "$T/aapt-assets"; mkdir -p "$T/aapt-assets"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/aapt-assets/"
for d in "${dirs[@]}"; do [ -d "$d/assets" ] && cp -rn "$d/assets/." "$T/aapt-assets/"; done
[ -n "$(ls -A "$T/aapt-assets")" ] && args+=(-A "$T/aapt-assets")
rm -rf "$OUT"; mkdir -p "$OUT/r" "$OUT/pkg"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" "${args[@]}" \
  -J "$OUT/r" --output-text-symbols "$OUT" -F "$OUT/resources.ap_"

# R.java from aapt's R.txt: the app's R has every symbol; each AAR's R (package from its
# manifest) has the symbols of the AAR's own R.txt, with the app's final ids
write_r() { # package, file of R.txt lines
  local dir=$GEN/${1//.//}; mkdir -p "$dir"
  sort -s -k2,2 "$2" | awk -v pkg="$1" '
    BEGIN { print "package " pkg ";\n\npublic final class R {\n  private R() {}" }
    $2 != t { if (t != "") print "  }"; t = $2; print "  public static final class " t " {\n    private " t "() {}" }
    { v = $4; for (i = 5; i <= NF; i++) v = v " " $i; print "    public static final " $1 " " $3 " = " v ";" }
    END { if (t != "") print "  }"; print "}" }' > "$dir/R.java"
}
rm -rf "$GEN"; mkdir -p "$GEN"
write_r "$APP_PKG" "$OUT/R.txt"
for d in "${dirs[@]}"; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && [ -s "$d/R.txt" ]; then cat "$d/R.txt" >> "$OUT/pkg/$p"; fi
done
for f in "$OUT/pkg"/*; do
  [ -f "$f" ] || continue
  awk 'FILENAME == ARGV[1] { want[$2 " " $3] = 1; next } ($2 " " $3) in want' "$f" "$OUT/R.txt" > "$f.txt"
  write_r "$(basename "$f")" "$f.txt"
done

# 3. Robolectric reads these three keys (binary resources from the apk aapt just wrote)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
