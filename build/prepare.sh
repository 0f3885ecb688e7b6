#!/bin/bash
# Build steps Maven has no plugin for: puts the AARs' classes on the class path, packages the
# resources with aapt (R.java and the resource package Robolectric loads), builds the native
# stand-ins and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native

unpack() {  # $1: folder of AARs, $2: where their classes go
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/x/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack $T/aar/main $T/classes
if [ -d $T/aar/test ]; then unpack $T/aar/test $T/test-classes; fi

res_args=() pkgs=()
for dir in $T/aar/x/*; do
  if [ "$(basename "$dir")" = monitor ]; then continue; fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/cheez.ap_ \
  --custom-package com.kakao.selka --extra-packages "$extra"
# Manifest.java is in the sources already
rm -f $T/generated-sources/r/com/kakao/selka/Manifest.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/cheez.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.kakao.selka
PROPS

# native stand-ins (stubs/native/<lib>.c -> lib<lib>.so)
JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
for src in stubs/native/*.c; do
  if [ ! -f "$src" ]; then continue; fi
  lib=$(basename "$src" .c)
  out=$T/native/lib$lib.so
  if [ "$out" -nt "$src" ]; then continue; fi
  libs=$(sed -n 's#^// link: ##p' "$src")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$out" "$src" $libs
done

# stand-in servers: the app's host names point at this machine, and a trust store holds the
# certificate the stand-in serves (made here, so no key is committed)
S=$T/stand-in
mkdir -p $S
domain=$(sed -n 's/.*HOST_DOMAIN = "\(.*\)";/\1/p' src/main/java/com/kakao/selka/BuildConfig.java)
api=$(sed -n 's/.*HOST_PREFIX_API = "\(.*\)";/\1/p' src/main/java/com/kakao/selka/BuildConfig.java).$domain
kage=$(sed -n 's/.*HOST_PREFIX_KAGE = "\(.*\)";/\1/p' src/main/java/com/kakao/selka/BuildConfig.java).$domain
talk=$(sed -n 's/.*TALK_HOST = "\(.*\)";/\1/p' stubs/host/com/kakao/selka/host/StandInServer.java)
printf '127.0.0.1 localhost\n%s %s %s %s\n' "${STAND_IN_ADDRESS:-127.0.0.1}" "$api" "$kage" "$talk" > $S/hosts
if [ ! -f $S/truststore.p12 ]; then
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$api" \
    -ext "SAN=dns:$api,dns:$kage,dns:localhost" -keystore $S/server.p12 -storetype PKCS12 \
    -storepass stand-in -keypass stand-in >/dev/null 2>&1
  keytool -exportcert -alias stand-in -keystore $S/server.p12 -storepass stand-in -file $S/server.crt >/dev/null 2>&1
  keytool -importcert -noprompt -alias stand-in -file $S/server.crt -keystore $S/truststore.p12 \
    -storetype PKCS12 -storepass stand-in >/dev/null 2>&1
fi
