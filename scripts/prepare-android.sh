#!/usr/bin/env bash
# Unpacks each AAR that Maven resolved: its classes go onto the class path (target/classes, test-only AARs into
# target/test-classes), its res is linked with the app's res by aapt-link.sh.
# Usage: prepare-android.sh <target dir> <app res dir> <AndroidManifest.xml>
set -euo pipefail
T=$1 APP_RES=$2 MANIFEST=$3
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$T/classes" "$T/test-classes"
for kind in main test; do
	dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
	for a in "$T"/aar/$kind/*.aar; do
		[ -f "$a" ] || continue
		[ $kind = test ] && [ -f "$T/aar/main/$(basename "$a")" ] && continue
		d=$T/aar/x-$kind/$(basename "$a" .aar)
		[ -d "$d" ] && continue
		mkdir -p "$d"; unzip -qo "$a" -d "$d"
		for j in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$dest"
		done
	done
done
bash "$here/aapt-link.sh" "$T/aar/x-main" "$APP_RES" "$MANIFEST" "$T/generated-sources/r" "$T/resources.ap_" "$T/aapt-libres"
