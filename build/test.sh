#!/usr/bin/env bash
# Builds the app and runs all tests against the stub server of stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/deps.sh
bash stubs/start.sh
trap 'bash stubs/stop.sh' EXIT
mvn -B clean test "$@"
