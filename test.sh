#!/usr/bin/env bash
# Builds the app and runs all its tests against the stub server, which it starts for the run.
set -eu
cd "$(dirname "$0")"
[ -d stubs/node_modules ] || (cd stubs && npm ci --no-audit --no-fund)
node stubs/server.js &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
mvn -B -ntp test "$@"
