#!/usr/bin/env bash
# Makes com.valletro.cms.R (constant fields), the R classes of the libraries whose code reads
# them at run time, and the compiled resources apk that Robolectric loads.
# Usage: aapt.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
aars=$target/aar
work=$target/aapt
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$gen"
mkdir -p "$work/res" "$gen"

# library resources: aapt v1 wants <item type="id"> where the libraries write <id>
res_args=()
packages=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] || continue
  cp -r "$dir/res" "$work/res/$name"
  find "$work/res/$name" -name '*.xml' -path '*values*' -exec \
    sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  res_args+=(-S "$work/res/$name")
  # an AAR with R.txt, or an apklib (its src, compiled with the app, reads its own R)
  if [ -s "$dir/R.txt" ] || [ -d "$dir/src" ]; then
    pkg=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # src/main/java holds androidx.lifecycle.runtime.R itself
    [ "$pkg" = androidx.lifecycle.runtime ] || packages+=("$pkg")
  fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$gen" -F "$work/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

# R.ViewIds: the same view ids as R.id under the second name the code uses
r=$gen/com/valletro/cms/R.java
awk '
  /^    public static final class id \{/ { copying = 1; block = "" }
  copying { block = block $0 "\n" }
  copying && /^    \}/ { copying = 0 }
  /^\}/ { sub(/class id \{/, "class ViewIds {", block); printf "%s", block }
  { print }
' "$r" > "$r.tmp" && mv "$r.tmp" "$r"
