#!/usr/bin/env bash
# Runs after the AARs are copied into target/aar-files: unpacks them into target/aars, merges their classes into target/aar-classes.jar
# and compiles src/main/res with the AARs' res/ into R classes (app and library packages) and
# target/resources.apk, which Robolectric loads (target/robolectric/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/aars $T/aar-merge $T/generated-sources/r && mkdir -p $T/aar-merge $T/generated-sources/r $T/robolectric/com/android/tools
for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar); mkdir -p "$d" && unzip -qo "$f" -d "$d"
done
res_args=(-S src/main/res)
packages=()
for aar in $T/aars/*/; do
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd $T/aar-merge && unzip -qo "../../$jar" && rm -rf META-INF)
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
  # androidx/cardview/R.java is the app's own file (its ids are pinned in res/values/public.xml)
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
  if [ -d "$aar"res ]; then
    # API 29's framework has no android:lStar; aapt1 reads <id name> only as <item type="id">
    find "$aar"res -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "${aar}res")
  fi
done
(cd $T/aar-merge && jar cf ../aar-classes.jar .)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK "${res_args[@]}" \
  -J $T/generated-sources/r -F $T/resources.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > $T/robolectric/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talvalio.mobile.android
PROPS
