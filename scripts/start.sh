#!/usr/bin/env bash
# Starts the program: the backend, then the app's launcher activity under Robolectric (the app's
# host here), and prints what its first screen shows. The backend keeps running afterwards;
# backend/stop.sh stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
bash backend/start.sh
mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
