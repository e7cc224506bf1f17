#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (all inputs come as environment variables from pom.xml):
#  1. unpacks every AAR copied by maven-dependency-plugin to $AAR_FILES/<scope>/<artifactId>.aar
#     - compile scope: into $AAR_DIR/<artifactId>/ and its classes.jar + libs/*.jar into $CLASSES_DIR
#     - test scope (androidx.test:* from Robolectric): classes.jar + libs/*.jar into $TEST_CLASSES_DIR
#  2. compiles the app's res/ + every AAR's res/ with aapt v1 (Debian 'aapt', Android 10) against Debian's
#     framework-res.apk ('android-framework-res') into $AAPT_OUT/app.apk (resources.arsc, binary manifest, assets)
#  3. writes R.java for every library that reads its own R (non-empty R.txt) into $GEN_DIR;
#     the app's R is hand-written (src/main/java/app/garratra/vspro/live/R.java) and only checked, never compiled from aapt.
set -euo pipefail

: "${BASEDIR:?}" "${AAR_FILES:?}" "${AAR_DIR:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}" "${AAPT_OUT:?}" "${GEN_DIR:?}"
JAR=${JAR:-jar}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=app.garratra.vspro.live
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

# ---------------------------------------------------------------- 1. AAR classes
if command -v unzip >/dev/null 2>&1; then
  unzip_to() { mkdir -p "$2" && unzip -qo "$1" -d "$2"; }              # fast
else
  unzip_to() { mkdir -p "$2" && (cd "$2" && "$JAR" xf "$1"); }         # JDK fallback (~0.2 s per archive)
fi
extract_classes() { # <unpacked aar dir> <destination classes dir>
  local jar
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip_to "$jar" "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

rm -rf "$AAR_DIR"
for aar in "$AAR_FILES"/compile/*.aar; do
  dir=$AAR_DIR/$(basename "$aar" .aar)
  unzip_to "$aar" "$dir"
  extract_classes "$dir" "$CLASSES_DIR"
done
for aar in "$AAR_FILES"/test/*.aar; do
  [ -f "$aar" ] || continue
  dir=$AAR_DIR-test/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip_to "$aar" "$dir"
  extract_classes "$dir" "$TEST_CLASSES_DIR"
done

# ---------------------------------------------------------------- 2. resources
rm -rf "$AAPT_OUT" "$GEN_DIR"
mkdir -p "$AAPT_OUT/stub/res/values" "$AAPT_OUT/gen" "$GEN_DIR"

# Stub "android" package for attributes newer than Android 10's framework-res:
# androidx.core >= 1.7 declares <attr name="android:lStar"/> (API 31) in styleable ColorStateListItem.
# aapt v1 only has to know its id; 0x01010647 is android.R.attr.lStar in android-all 35 (and on devices).
cat > "$AAPT_OUT/stub/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$AAPT_OUT/stub/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
"$AAPT" package -f -x -M "$AAPT_OUT/stub/AndroidManifest.xml" -S "$AAPT_OUT/stub/res" -F "$AAPT_OUT/stub/android-stub.apk"

res_args=()
libraries=()
for dir in "$AAR_DIR"/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know the aapt2 shorthand <id name="x"/> (used by activity, lifecycle, savedstate)
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # a library with a non-empty R.txt reads its own R class -> <library package>.R is generated below
  if [ -s "$dir/R.txt" ]; then libraries+=("$dir"); fi
done

assets_args=()
[ -d "$BASEDIR/src/main/assets" ] && assets_args=(-A "$BASEDIR/src/main/assets")

# Android 10's framework-res lacks the camera and microphone foregroundServiceType flags (API 30):
# aapt compiles a copy without that attribute; Robolectric reads the manifest itself (test_config.properties).
sed -E 's/[[:space:]]*android:foregroundServiceType="[^"]*"//' "$MANIFEST" > "$AAPT_OUT/AndroidManifest.xml"

# The app's res/ comes first (wins); the AAR res dirs are overlays (--auto-add-overlay adds what only they define).
# The second -I only lends the lStar id; the app apk references framework ids only.
# (grep drops aapt's harmless warnings about the stub's sparse attr table)
"$AAPT" package -f -m \
  --auto-add-overlay \
  --non-constant-id \
  -M "$AAPT_OUT/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -I "$AAPT_OUT/stub/android-stub.apk" \
  -S "$BASEDIR/src/main/res" \
  "${res_args[@]}" \
  "${assets_args[@]}" \
  -J "$AAPT_OUT/gen" \
  -F "$AAPT_OUT/app.apk" \
  2>&1 | { grep -v -E 'ResTable_typeSpec entry count inconsistent|is beyond type entryCount' || true; } >&2
[ "${PIPESTATUS[0]}" -eq 0 ] || { echo "aapt failed" >&2; exit 1; }

# ---------------------------------------------------------------- 3. R classes
# aapt wrote the app's full R to $AAPT_OUT/gen; it is only used to check the hand-written R and to derive the library R classes.
APP_R_GEN=$AAPT_OUT/gen/${APP_PACKAGE//.//}/R.java
APP_R_SRC=$BASEDIR/src/main/java/${APP_PACKAGE//.//}/R.java
fields() { # "type name value" for every 'static int name = 0x...;' of an R.java
  awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
       /static (final )?int [A-Za-z0-9_]+ *= *0x/ { l = $0; sub(/.*int /, "", l); gsub(/[ ;]/, "", l); split(l, kv, "="); print t, kv[1], tolower(kv[2]) }' "$1"
}
fields "$APP_R_GEN" | sort > "$AAPT_OUT/R.generated.txt"
fields "$APP_R_SRC" | sort > "$AAPT_OUT/R.handwritten.txt"
mismatch=$(comm -23 "$AAPT_OUT/R.handwritten.txt" "$AAPT_OUT/R.generated.txt")
if [ -n "$mismatch" ]; then
  echo "ERROR: $APP_R_SRC disagrees with the ids aapt assigned (pin them in res/values/public.xml):" >&2
  while read -r t n v; do
    echo "  R.$t.$n = $v, aapt: $(grep "^$t $n " "$AAPT_OUT/R.generated.txt" | cut -d' ' -f3 || echo none)" >&2
  done <<< "$mismatch"
  exit 1
fi
# library R classes: the symbols of each AAR's R.txt, with the ids of this build (never a second app R)
for dir in "${libraries[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  mkdir -p "$GEN_DIR/${pkg//.//}"
  awk -v pkg="$pkg" -f "$BASEDIR/build-support/library-r.awk" "$dir/R.txt" "$APP_R_GEN" > "$GEN_DIR/${pkg//.//}/R.java"
done
echo "android-prepare: $(ls "$AAR_FILES"/*/*.aar | wc -l) AARs, apk $(stat -c %s "$AAPT_OUT/app.apk") bytes, R classes for ${#libraries[@]} libraries"
