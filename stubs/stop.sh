#!/bin/bash
# Stops the stub server started by start.sh (by its pid file).
cd "$(dirname "$0")"
if [ -f .run/server.pid ]; then
    kill "$(cat .run/server.pid)" 2>/dev/null || true
    rm -f .run/server.pid
fi
