#!/bin/sh
# Puts the AARs' classes on the class paths and compiles the app's resources with the libraries'
# ones through Debian's aapt, giving R for the app and for each library.
set -e
t=target
res="-S src/main/res"
packages=""
for a in $t/aar/*.aar; do
    d=${a%.aar}
    unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
    if [ -n "$(ls $d/res 2>/dev/null)" ]; then
        # this aapt reads an id declared as <item type="id">, not as <id>
        sed -i 's|<id name=|<item type="id" name=|' $d/res/values/*.xml
        res="$res -S $d/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
    fi
done
for a in $t/test-aar/*.aar; do
    unzip -qo $a classes.jar -d ${a%.aar}
    unzip -qo ${a%.aar}/classes.jar -d $t/test-classes
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res $assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages ${packages#:} -F $t/resources.ap_
