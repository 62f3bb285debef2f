#!/usr/bin/env bash
# Starts the app under Robolectric (the Android host here) against the stub server: the launcher
# activity is opened, its window saved as target/start.png and the texts on screen printed.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/deps.sh
bash stubs/start.sh
trap 'bash stubs/stop.sh' EXIT
mvn -B -q test -Dtest=Launch -Dsurefire.printSummary=false -DtrimStackTrace=false
