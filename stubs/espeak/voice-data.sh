#!/bin/sh
# Build step for the embedded voice: packs Debian's espeak-ng-data folder (the same version as
# libespeak-ng) into the asset voices/espeak-data.zip, its files under espeak-ng-data/, and writes
# voices/manifest.json, each path in the zip -> lowercase SHA-256 hex.
# Usage: voice-data.sh <assets voices folder> <jar command>
set -e
out=$1
data=$(dirname "$(dpkg -L espeak-ng-data | grep '/espeak-ng-data/phontab$' | head -n 1)")
rm -rf voice-stage && mkdir -p voice-stage "$out"
cp -R "$data" voice-stage/espeak-ng-data
cd voice-stage
rm -f "$out/espeak-data.zip"
"$2" --create --no-manifest --file "$out/espeak-data.zip" espeak-ng-data
find espeak-ng-data -type f | LC_ALL=C sort | {
  sep=
  printf '{'
  while IFS= read -r file; do
    printf '%s"%s":"%s"' "$sep" "$file" "$(sha256sum < "$file" | cut -d ' ' -f 1)"
    sep=,
  done
  printf '}\n'
} > "$out/manifest.json"
