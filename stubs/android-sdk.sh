#!/bin/bash
# Stand-in for the Android SDK platform, which no reachable registry serves: assembles
# build/android-sdk from served parts (android.jar from com.google.android:android:4.1.1.4 plus the
# running JDK's java.base java/ and javax/ classes; build-tools 29.0.3 = Debian's
# android-sdk-build-tools) and points example/local.properties at it. Run from the project's root.
set -euo pipefail
SDK=$PWD/build/android-sdk
P=$SDK/platforms/android-16
rm -rf "$SDK"
mkdir -p "$P" "$SDK/build-tools"
ln -s /usr/lib/android-sdk/build-tools/debian "$SDK/build-tools/29.0.3"
mvn -B -q dependency:copy -Dartifact=com.google.android:android:4.1.1.4 -DoutputDirectory="$SDK"
mv "$SDK/android-4.1.1.4.jar" "$P/android.jar"
jimage extract --dir "$SDK/jdk" --include 'regex:/java\.base/(java|javax)/.*' \
    "$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/lib/modules"
(cd "$SDK/jdk/java.base" && zip -qr "$P/android.jar" java javax)
touch "$P/framework.aidl"
printf 'Pkg.Desc=Android SDK Platform 4.1.2\nPkg.UserSrc=false\nPlatform.Version=4.1.2\nPkg.Revision=5\nAndroidVersion.ApiLevel=16\nLayoutlib.Api=15\nLayoutlib.Revision=1\nPlatform.MinToolsRev=22\n' > "$P/source.properties"
printf 'ro.build.version.sdk=16\nro.build.version.codename=REL\nro.build.version.release=4.1.2\n' > "$P/build.prop"
cat > "$P/package.xml" <<'XML'
<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01" xmlns:ns5="http://schemas.android.com/sdk/android/repo/repository2/01">
  <license id="android-sdk-license" type="text">n/a</license>
  <localPackage path="platforms;android-16" obsolete="false">
    <type-details xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="ns5:platformDetailsType">
      <api-level>16</api-level><layoutlib api="15"/>
    </type-details>
    <revision><major>5</major></revision>
    <display-name>Android SDK Platform 16</display-name>
    <uses-license ref="android-sdk-license"/>
  </localPackage>
</ns2:repository>
XML
echo "sdk.dir=$SDK" > example/local.properties
