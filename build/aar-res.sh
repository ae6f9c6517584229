#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path, links the
# app's and the AARs' resources with aapt into target/resources.ap_, compiles the libraries' R
# classes and writes the config that Robolectric reads. $1: the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/.."
fw=$1
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar/main $t/aar/test $t/gen $t/classes $t/test-classes/com/android/tools

unpack() { # $1: main or test, $2: where the classes go
	for a in $t/aars/$1/*.aar; do
		d=$t/aar/$1/$(basename "$a" .aar)
		unzip -qo "$a" -d "$d"
		for j in "$d"/classes.jar "$d"/libs/*.jar; do
			if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
		done
	done
}
unpack main $t/classes
unpack test $t/test-classes

# aapt v1 reads neither <id name="x"/> nor a format on an android: attr in a declare-styleable.
find $t/aar/main -path '*/res/values*' -name '*.xml' -exec sed -i -E \
	-e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
	-e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
	-e 's/<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")/<attr \1/g' {} +

res=() pkgs=()
for d in $t/aar/main/*; do
	if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-crunch -I "$fw" \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-F $t/resources.ap_ -J $t/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The app's R and androidx.fragment's R are checked in, with their ids pinned by public.xml.
rm -f $t/gen/com/belromex/acck/R.java $t/gen/androidx/fragment/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)

cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.belromex.acck
END
