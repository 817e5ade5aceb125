#!/bin/sh
# Run by Maven: puts the AARs' classes on the class path and makes R for the app and its libraries.
set -e
cd target
# expo-splash-screen's built AAR is served only inside its npm tarball.
expo=expo.modules.splashscreen-0.30.10.aar
if [ ! -f aar/$expo ]; then
  npm pack -q --pack-destination . expo-splash-screen@0.30.10 >/dev/null
  tar -xzf expo-splash-screen-0.30.10.tgz -O --wildcards "*/$expo" >aar/$expo
fi
rm -rf lib gen
mkdir -p gen classes lib
packages= sources=
for aar in aar/*.aar; do
  dir=lib/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  unzip -qo "$dir/classes.jar" -d classes
  packages=$packages:$(tr '\n' ' ' <"$dir/AndroidManifest.xml" | sed 's/.*package="\([^"]*\)".*/\1/')
  [ -d "$dir/res" ] || continue
  # API 29's aapt knows neither resources for API 30 and up, <id/> tags, nor android:lStar.
  rm -rf "$dir"/res/*-v3[0-9]*
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  sources="$sources -S $dir/res"
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $sources -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name '*.java')
