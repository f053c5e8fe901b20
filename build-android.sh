#!/bin/bash
# Run by Maven (antrun, generate-sources): unpacks the support library's AARs, makes R and
# target/resources.ap_ with Debian's aapt, and builds the native library ndkicg10ro for this host.
set -euo pipefail
cd "$(dirname "$0")"
T="${BUILD_DIR:-target}"
GEN="$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/classes" "$GEN" "$T/native"

RES_ARGS=()
PKGS=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-res/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'; fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

mkdir -p "$T/test-classes"
for aar in "$T"/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    unzip -q -o -p "$aar" classes.jar > "$T/aar-test.jar" && unzip -q -o "$T/aar-test.jar" -d "$T/test-classes" -x 'META-INF/*'
done
rm -f "$T/aar-test.jar"

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$GEN" --extra-packages "$EXTRA" -F "$T/resources.ap_"

# native library: JNI headers of the JDK that runs Maven
JH="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
[ -d "$JH/include" ] || JH="$(dirname "$JH")"
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
    -o "$T/native/libndkicg10ro.so" src/main/c/ndkicg10ro.c
