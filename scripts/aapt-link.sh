#!/usr/bin/env bash
# Links the app's res with the res of each unpacked AAR using Debian's aapt (v1) against the framework-res.apk of
# Debian's android-framework-res, writes R.java for the app and for each library package, and the resource APK
# that Robolectric loads. aapt v1 needs a few changes on copies of the libraries' res (sanitize below).
# Usage: aapt-link.sh <unpacked AARs> <app res> <manifest> <R.java out> <resources.ap_ out> <scratch dir>
set -euo pipefail
AARS=$1 APP_RES=$2 MANIFEST=$3 RDIR=$4 APK=$5 WORK=$6
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$WORK" "$RDIR"; mkdir -p "$WORK" "$RDIR"
args=() packages=()
for d in "$AARS"/*/; do
	name=$(basename "$d")
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
	[ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
	res=$WORK/$name
	cp -r "$d/res" "$res"
	rm -rf "$res"/*-v3[0-9]*
	find "$res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
	find "$res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
		s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
		s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
		s/(<declare-styleable.*?<\/declare-styleable>)/my $s = $1; $s =~ s{<attr format="[^"]*" name="(android:[^"]+)"\s*\/>}{<attr name="$1"\/>}g; $s =~ s{<attr name="(android:[^"]+)" format="[^"]*"\s*\/>}{<attr name="$1"\/>}g; $s/gse;
	' {} +
	args+=(-S "$res")
	packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M "$MANIFEST" -I "$FRAMEWORK" -S "$APP_RES" "${args[@]}" \
	-J "$RDIR" --extra-packages "$extra" -F "$APK"
