#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) at generate-sources. Unpacks the AARs that
# maven-dependency-plugin copied to target/aar: their classes go on the class path (target/classes,
# or target/test-classes for the test-only ones), and Debian's aapt makes R for this package and
# for each AAR's package, and the resources apk that Robolectric reads (test_config.properties).
set -e
root=$PWD
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "$root/$aar")
    out=$t/classes
    [[ $aar == $t/aar/test/* ]] && out=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && (cd $out && jar xf "$root/$jar")
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        # aapt 10 rejects <id name="x"/> in values files; the item form means the same.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
