#!/usr/bin/env bash
# Run by the build (pom.xml) after the libraries' AARs are copied to target/aar: unpacks each AAR,
# puts its classes in target/classes, links the app's res/ with the AARs' res/ through Debian's
# aapt into target/app.ap_ (ids pinned to R.java by res/values/public.xml), compiles the
# libraries' R classes (the app keeps its own R.java), hands the model to the app as its asset,
# and tells Robolectric where the app's resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aars $t/r $t/assets
mkdir -p $t/aars $t/r $t/classes $t/assets $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id> tags nor a format on framework attrs inside a styleable,
    # and wants an id declared before a layout points at it
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
    find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
cp stubs/yolo26n.onnx $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -F $t/app.ap_ -J $t/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/r/org/ixdavia/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=org.ixdavia
END
