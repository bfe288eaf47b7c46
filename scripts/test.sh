#!/usr/bin/env bash
# Builds the app and runs all its tests against the backend, which it starts and stops itself.
set -euo pipefail
cd "$(dirname "$0")/.."
bash backend/start.sh
trap 'bash backend/stop.sh' EXIT
mvn -B test "$@"
