#!/usr/bin/env bash
# Run by the build: unpacks the AARs in target/aar, puts their classes into target/classes, makes R
# with Debian's aapt and packs the resources that Robolectric reads (test_config.properties).
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/classes $t/r
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name=...> in values and format= on android: attrs
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g
             s/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
        res+=(-S "$d/res")
        packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
