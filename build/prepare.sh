#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: the aars' classes join the build,
# Debian's aapt makes R and the resource apk, gcc builds the stand-in natives of stubs/.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/native"

res_args=() packages=()
while IFS= read -r aar; do
  dir=${aar%.aar}
  [ -f "$dir/.unpacked" ] || { mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar" && touch .unpacked); }
  manifest=$dir/AndroidManifest.xml
  case "$dir" in
    */androidx/test/*|*/androidx/tracing/*) into=$target/test-aar-classes ;;
    *) into=$target/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && (cd "$into" && unzip -qo "$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$into" = "$target/classes" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
  fi
done < <(find "$aars" -name "*.aar" | sort)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for lib in "$root"/stubs/native/*/; do
  [ -d "$lib" ] || continue
  name=$(basename "$lib")
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/lib$name.so" "$lib"*.c $(cat "$lib/LIBS" 2>/dev/null || true)
done
