#!/usr/bin/env bash
# Unpacks the AARs that Maven copied: their classes go to target/classes (test-only ones to
# target/test-classes), their resources into aapt, which makes R and the resources apk.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar && mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
res=() packages=()
for a in $t/aars/*.aar $t/test-aars/*.aar; do
    name=$(basename $a .aar) out=$t/classes
    if [[ $a == $t/test-aars/* ]]; then
        [ -f $t/aars/$name.aar ] && continue
        out=$t/test-classes
    fi
    d=$t/aar/$name
    unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do
        [ -f $j ] && unzip -qo $j -d $out
    done
    [ $out = $t/classes ] && [ -d $d/res ] || continue
    # aapt 10 reads neither <id name=".."/>, a format on an android: attr, nor a forward @id/.
    find $d/res -path '*/values*/*.xml' -exec sed -i -E \
        -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' \
        -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' {} +
    find $d/res -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S $d/res)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r --custom-package net.zalsarix.app \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
