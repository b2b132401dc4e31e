#!/usr/bin/env bash
# Maven's generate-sources step for Android: unpacks the classes of the AARs that
# maven-dependency-plugin listed (runtime ones into target/classes, test-only ones into
# target/test-classes), then makes R and the resource package with Debian's aapt.
set -euo pipefail
target=$1
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=() packages=() count=0

unpack() { # $1: list file, $2: class folder
    local aar dir jar
    for aar in $(tr ':' ' ' < "$1"); do
        count=$((count + 1))
        dir="$target/aar/$count-$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
}

unpack "$target/aars.txt" "$target/classes"
unpack "$target/test-aars.txt" "$target/test-classes"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
