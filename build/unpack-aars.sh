#!/usr/bin/env bash
# Unpacks every AAR under $1 into $1-unpacked/<group.artifact.version>, and the classes of each into $2.
# Maven puts no AAR on a class path; this does what the Android Gradle plugin would.
set -euo pipefail
aars=$1; classes=$2
[ -d "$aars" ] || exit 0
mkdir -p "$classes"
find "$aars" -name '*.aar' | sort | while read -r aar; do
  rel=${aar#"$aars"/}; name=$(dirname "$rel" | tr / .)
  out="$aars-unpacked/$name"
  if [ ! -f "$out/.done" ] || [ "$aar" -nt "$out/.done" ]; then
    rm -rf "$out"; mkdir -p "$out"
    unzip -qo "$aar" -d "$out"
    touch "$out/.done"
  fi
  if [ ! -f "$out/.classes-done" ] || [ ! -e "$classes/.aar-$name" ]; then
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    touch "$out/.classes-done" "$classes/.aar-$name"
  fi
done
