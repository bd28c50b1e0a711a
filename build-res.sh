#!/bin/bash
# Android resource step of the Maven build (no Android SDK here): unpacks every AAR that
# maven-dependency-plugin copied to target/aars, puts its classes into target/classes, and links
# the app's and the AARs' resources with Debian's aapt into R classes and target/resources.ap_.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r
res="-S src/main/res"
packages=""
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x META-INF/MANIFEST.MF; fi
    if [ -d "$d/res" ]; then
        # aapt 1 reads neither <id name=...>, a format on an android: attr, nor @id/ before its +id
        find "$d/res" -name '*.xml' -exec perl -pi -e 's/<id name=/<item type="id" name=/g;
            s/(<attr[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g;
            s/(<attr[^>]*name="android:[^"]*")\s+format="[^"]*"/$1/g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +
        res="$res -S $d/res"
        packages="$packages:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J $t/generated-sources/r -F $t/resources.ap_
