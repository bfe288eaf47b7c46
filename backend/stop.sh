#!/bin/bash
# Stops the local backend started by start.sh: Parse Server, then PostgreSQL.
set -euo pipefail

cd "$(dirname "$0")"
RUN="$(pwd)/run"
PGDATA_DIR="${PG_DATA:-/tmp/alrotia-pg-${PG_PORT:-54329}}"
PGBIN=/usr/lib/postgresql/15/bin

if [ -f "$RUN/parse.pid" ]; then
    pid="$(cat "$RUN/parse.pid")"
    if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
        kill -TERM "$pid"
        for _ in $(seq 1 60); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.5
        done
        if kill -0 "$pid" 2>/dev/null; then
            echo "Parse Server (pid $pid) did not stop within 30 s" >&2
        else
            echo "Parse Server stopped"
        fi
    fi
    kill -0 "$pid" 2>/dev/null || rm -f "$RUN/parse.pid" "$RUN/parse.ready"
fi

if [ -f "$PGDATA_DIR/PG_VERSION" ] &&
    runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA_DIR" status >/dev/null 2>&1; then
    runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA_DIR" -m fast -w stop >/dev/null
    echo "PostgreSQL stopped"
fi
