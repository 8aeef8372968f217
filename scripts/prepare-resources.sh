#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes or target/test-classes, resources for aapt)
# and runs aapt to generate R and the resource package that Robolectric loads.
set -euo pipefail
pkg="$1"
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/generated-sources/r

res_dirs=()
extra=()
for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for aar in $t/aar-files/$scope/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$t/aar/$scope/$name
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d $out
        done
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -E -i 's#<id ([^>]*)/>#<item type="id" \1/>#g' {} +
            res_dirs+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi
        fi
    done
done

# android:lStar is missing from Debian's framework-res: a tiny package supplies it.
shim=$t/framework-shim
mkdir -p $shim/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $shim/AndroidManifest.xml
cat > $shim/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $shim/AndroidManifest.xml -S $shim/res -I $framework -F $t/framework-shim.apk 2>&1 \
    | grep -vE 'entry count inconsistent|beyond type entryCount' || true

extra_pkgs=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets -I $framework -I $t/framework-shim.apk \
    --extra-packages "$extra_pkgs" -J $t/generated-sources/r -F $t/$pkg.ap_ 2>&1 \
    | grep -vE 'entry count inconsistent|beyond type entryCount' || true
[ -f $t/generated-sources/r/${pkg//.//}/R.java ] || { echo "aapt did not generate R" >&2; exit 1; }
rm -rf $t/aar-files
