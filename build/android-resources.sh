#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) with the AAR paths of the main and the test class path.
# Unpacks each AAR's classes into target/classes (test AARs into target/test-classes), compiles the
# AARs' and the app's resources with Debian's aapt2, links them against framework-res.apk into
# target/android/resources.ap_ (which Robolectric loads), pins the app's ids to the committed R.java
# and compiles the libraries' R classes. The committed R.java stays the app's R.
set -euo pipefail
main_aars=$1
test_aars=$2
out=target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out"
mkdir -p "$out/compiled" "$out/gen" "$out/aar" target/classes target/test-classes

unpack() {
    local aar=$1 dest=$2 dir
    dir="$out/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'; fi
    done
}

resources=()
packages=()
for aar in $main_aars; do
    unpack "$aar" target/classes
    dir="$out/aar/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$out/compiled/$(basename "$aar" .aar).zip"
        resources+=(-R "$out/compiled/$(basename "$aar" .aar).zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in $test_aars; do
    unpack "$aar" target/test-classes
done

aapt2 compile --dir src/main/res -o "$out/compiled/app.zip"
resources+=(-R "$out/compiled/app.zip")

# "public static int name = 2131492908;" inside "class layout" gives
# "com.example.livingwater:layout/name = 0x7f0c002c"; in a style name "_" stands for ".".
r_java=src/main/java/com/example/livingwater/R.java
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name);
                           sub(";", "", $6); printf "com.example.livingwater:%s/%s = 0x%08x\n", type, name, $6 }' \
    "$r_java" > "$out/stable-ids.txt"

aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${resources[@]}" --stable-ids "$out/stable-ids.txt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --java "$out/gen" -o "$out/resources.ap_"

# Every id and file the app's resources define must already stand in the committed R.java.
for name in $(grep -rhoE '@\+id/\w+' src/main/res | sed 's/@+id\///' | sort -u) \
            $(find src/main/res -type f -path '*/layout*' -o -type f -path '*/drawable*' | xargs -n1 basename | sed 's/\..*//' | sort -u); do
    grep -q "int $name = " "$r_java" || { echo "resource $name is not in R.java" >&2; exit 1; }
done

rm "$out/gen/com/example/livingwater/R.java"
find "$out/gen" -name R.java > "$out/r-sources.txt"
javac -nowarn -d target/classes @"$out/r-sources.txt"
