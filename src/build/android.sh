#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied, links the app's
# and the libraries' resources with Debian's aapt into target/resources.ap_ (plus the libraries' R
# classes), puts the AARs' classes on the class paths and builds the native stand-in library.
set -euo pipefail
base=$1 target=$2 javahome=$3
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = folder of .aar files, $2 = classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
  done
  return 0
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

# aapt1 reads the API 29 framework: rewrite what it cannot parse.
resargs=() packages=()
for dir in "$target"/aar/main/*/; do
  if [ -d "$dir/res" ]; then
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g'
    { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
      -e 's/ *android:lStar="[^"]*"//g'
    resargs+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$target/aapt"
sed 's/mediaPlayback|microphone/mediaPlayback/' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
rm -rf "$target/gen"; mkdir -p "$target/gen"
aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resargs[@]}" --extra-packages "$extra" \
  -J "$target/gen" -F "$target/resources.ap_"
# The committed R.java stays the app's own.
rm -f "$target/gen/com/quavono/app/R.java"

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
  -o "$target/native/libquavono_audio.so" "$base/stubs/quavono_audio.c" -lpthread -lm
