#!/usr/bin/env bash
# Unpacks the AARs in $2 and puts each one's classes in $3. With $4 and $5 given, also makes R ($4)
# and the resource apk ($5) with aapt from the app's manifest, res and assets plus each AAR's res.
set -euo pipefail
base=$1 aars=$2 classes=$3 gen=${4:-} apk=${5:-}
mkdir -p "$classes"
res_args=() packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    unzip -q -o "$aar" -d "$dir"
    # unzip exits 11 for a jar that holds nothing but META-INF (support-v4's).
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
[ -n "$gen" ] || exit 0
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$apk"
