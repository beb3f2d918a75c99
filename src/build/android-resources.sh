#!/usr/bin/env bash
# Unpacks the AARs Maven resolved, patches their res/ for Debian's aapt (v1), links the app's
# resources into R.java and target/app-resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${FRAMEWORK_RES:?}" "${APP_PACKAGE:?}"
MIN_SDK=${MIN_SDK:-21}; TARGET_SDK=${TARGET_SDK:-29}
AARS="$TARGET/aars"; CLASSES="$TARGET/classes"; TEST_CLASSES="$TARGET/test-classes"
GEN="$TARGET/generated-sources/aapt"; ASSETS="$TARGET/android-assets"
mkdir -p "$AARS" "$CLASSES" "$TEST_CLASSES" "$GEN" "$ASSETS"

# aapt v1 cannot read a few aapt2-era forms; rewrite them with the same meaning.
patch_res() {
  local res=$1
  find "$res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
  find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"( */>)#<attr name="\1"\2#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
  find "$res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
}

unpack() {  # $1 aar, $2 classes dir; prints the res dir if it has one
  local aar=$1 dest=$2 name dir
  name=$(basename "$aar" .aar); dir="$AARS/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -d "$dir/res" ] && patch_res "$dir/res"
    touch "$dir/.done"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$dest" 2>/dev/null || true
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || true; done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$ASSETS/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then echo "$dir/res"; fi
}

IFS=: read -r -a MAIN_AARS <<< "$(cat "$TARGET/aars-main.txt" 2>/dev/null || true)"
IFS=: read -r -a TEST_AARS <<< "$(cat "$TARGET/aars-test.txt" 2>/dev/null || true)"
RES_ARGS=(); PKGS=()
for aar in "${MAIN_AARS[@]}"; do
  [ -n "$aar" ] || continue
  res=$(unpack "$aar" "$CLASSES")
  [ -n "$res" ] && RES_ARGS+=(-S "$res")
  # library packages whose code reads their own R
  dir="$AARS/$(basename "$aar" .aar)"
  if [ -f "$dir/classes.jar" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    hits=$(unzip -p "$dir/classes.jar" 2>/dev/null | grep -ac "${pkg//.//}/R\\$" || true)
    if [ -n "$pkg" ] && [ "${hits:-0}" != 0 ]; then PKGS+=("$pkg"); fi
  fi
done
for aar in "${TEST_AARS[@]}"; do
  [ -n "$aar" ] || continue
  case ":$(cat "$TARGET/aars-main.txt"):" in *":$aar:"*) continue;; esac
  unpack "$aar" "$TEST_CLASSES" >/dev/null
done

APP_RES="$TARGET/app-res"
rm -rf "$APP_RES"; cp -r "$BASEDIR/src/main/res" "$APP_RES"; patch_res "$APP_RES"
[ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$ASSETS/"
[ -n "${EXTRA_R_PACKAGES:-}" ] && IFS=: read -r -a EXTRA <<< "$EXTRA_R_PACKAGES" && PKGS+=("${EXTRA[@]}")
EXTRA_ARG=()
if [ ${#PKGS[@]} -gt 0 ]; then EXTRA_ARG=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")"); fi

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$APP_RES" "${RES_ARGS[@]}" -A "$ASSETS" \
  -I "$FRAMEWORK_RES" --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  -J "$GEN" "${EXTRA_ARG[@]}" -F "$TARGET/app-resources.ap_"

# BuildConfig, as the Android build would make it for this flavour
mkdir -p "$GEN/${APP_PACKAGE//.//}"
cat > "$GEN/${APP_PACKAGE//.//}/BuildConfig.java" <<JAVA
package $APP_PACKAGE;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$APP_PACKAGE";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "newyork";
  public static final int VERSION_CODE = $(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' "$BASEDIR/src/main/AndroidManifest.xml" | head -1);
  public static final String VERSION_NAME = "${VERSION_NAME:-}";
}
JAVA

mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/app-resources.ap_
android_merged_assets=$ASSETS
android_custom_package=$APP_PACKAGE
PROPS
