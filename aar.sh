#!/bin/sh
# Unpacks each copied AAR, puts its classes into the class output folder and makes R and the
# resource package with Debian's aapt. Arguments: aar folder, classes folder, R folder, .ap_ file.
set -e
aars=$1; classes=$2; rdir=$3; apk=$4
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$classes" "$rdir"
res="-S $base/src/main/res"
packages=""
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$classes" && jar xf "$j")
  done
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$p"
  fi
  rm "$aar"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$apk" --extra-packages "$packages"
