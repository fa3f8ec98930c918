#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and makes R with aapt.
# Called by the pom in generate-sources: aapt.sh AAR_DIR CLASSES TEST_AAR_CLASSES GENERATED_SRC RESOURCES_AP
set -e
aars=$1 classes=$2 testclasses=$3 gen=$4 ap=$5
mkdir -p "$classes" "$testclasses" "$gen"
res="" pkgs=""
for a in "$aars"/*.aar "$aars"/test/*.aar; do
	d="${a%.aar}"
	mkdir -p "$d"
	unzip -qo "$a" -d "$d"
	case "$a" in
		"$aars"/test/*) out=$testclasses ;;
		*) out=$classes ;;
	esac
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
	if [ -d "$d/res" ]; then
		res="$res -S $d/res"
		pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
	fi
done
aapt package -f -m -J "$gen" --custom-package com.drarivik_dh_lib --extra-packages "com.drarivik_dh_lib$pkgs" \
	--auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
	-I /usr/share/android-framework-res/framework-res.apk -F "$ap"
