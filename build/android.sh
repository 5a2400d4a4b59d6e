#!/usr/bin/env bash
# Android build steps that Maven lacks, run by the pom in generate-sources:
# unpacks each AAR copied to target/aar (classes into target/classes, res/ for aapt),
# copies Wechat.java and Util.java of the npm package cordova-plugin-wechat,
# and has Debian's aapt package the app's manifest, res/ and assets with the libraries' res/
# into target/resources.ap_ (read by Robolectric), writing each library's R class.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
WECHAT_VERSION=2.9.0

mkdir -p $T/classes $T/lib $T/generated-sources/r $T/generated-sources/wechat/xu/li/cordova/wechat
# cordova-plugin-wechat: only its Wechat.java and Util.java are compiled, as shipped
if [ ! -f $T/npm/package/src/android/Wechat.java ]; then
  mkdir -p $T/npm
  (cd $T/npm && npm pack --silent cordova-plugin-wechat@$WECHAT_VERSION >/dev/null && tar xzf cordova-plugin-wechat-$WECHAT_VERSION.tgz)
fi
cp $T/npm/package/src/android/{Wechat,Util}.java $T/generated-sources/wechat/xu/li/cordova/wechat/

res_args=()
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/lib/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' -d $T/classes
    # aapt 1 predates <id name="x"/> and refuses a format on redeclared android: attributes
    for values in "$dir"/res/values*/*.xml; do
      [ -f "$values" ] || continue
      sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr[^>]*name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#(<attr)\s+format="[^"]*"([^>]*name="android:[^"]*")#\1\2#g' "$values"
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I $FRAMEWORK -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$extra"
# the committed R.java stays the app's R
rm -f $T/generated-sources/r/com/zenrovia/escape/wjmj/R.java
