#!/usr/bin/env bash
# Android's part of the build, run by Maven in generate-sources (pom.xml):
# unpacks the AARs that maven-dependency-plugin copied to <build dir>/aars/<scope>/<artifact>/,
# puts their classes on the compile (classes) or test (test-classes) class path,
# compiles src/main/res with the AARs' res into R and resources.ap_ with Debian's aapt,
# and writes the test_config.properties that Robolectric reads.
set -euo pipefail
framework_res=$1
target=$2
root=$(pwd)
# the package attribute of a manifest
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
package=$(manifest_package src/main/AndroidManifest.xml)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_dirs=()
extra_packages=()
for aar in "$target"/aars/*/*/*.aar; do
	[ -e "$aar" ] || continue
	dir=$(dirname "$aar")/unpacked
	scope=$(basename "$(dirname "$(dirname "$aar")")")
	if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
		rm -rf "$dir"
		unzip -q -o "$aar" -d "$dir"
	fi
	classes=$target/classes
	[ "$scope" = test ] && classes=$target/test-classes
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -e "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d "$classes" 2>/dev/null
	done
	if [ "$scope" != test ]; then
		[ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
		extra_packages+=("$(manifest_package "$dir/AndroidManifest.xml")")
	fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${extra_packages[*]}")
aapt package -f -m --auto-add-overlay \
	-J "$target/generated-sources/r" \
	-M src/main/AndroidManifest.xml \
	-S src/main/res "${res_dirs[@]}" \
	"${assets[@]}" \
	-I "$framework_res" \
	--extra-packages "$extra" \
	-F "$target/resources.ap_"
# aapt writes a Manifest.java for the declared permissions; the app holds its own
rm -f "$target/generated-sources/r/${package//.//}/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPERTIES
