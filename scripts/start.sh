#!/usr/bin/env bash
# Starts the app under Robolectric and runs the plugin calls in FILE, one JSON object a line:
#   scripts/start.sh FILE
set -euo pipefail
[ $# -eq 1 ] && [ -f "$1" ] || { echo "usage: scripts/start.sh CALLS_FILE" >&2; exit 2; }
calls="$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"
cd "$(dirname "$0")/.."
# Robolectric's native graphics (text and images in the saved pages) ship for x86_64 Linux only here.
graphics=LEGACY; [ "$(uname -m)" = x86_64 ] && graphics=NATIVE
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dcalls="$calls" -Drobolectric.graphicsMode=$graphics
