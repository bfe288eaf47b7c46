#!/bin/bash
# Starts the local backend: PostgreSQL (a private cluster) and Parse Server.
# Env: PG_PORT (default 54329), PG_DATA (default /tmp/alrotia-pg-PORT), PARSE_PORT (default 1337), PARSE_MASTER_KEY, PUSH_LOG.
set -euo pipefail

cd "$(dirname "$0")"
HERE="$(pwd)"
RUN="$HERE/run"
PGBIN=/usr/lib/postgresql/15/bin
export PG_PORT="${PG_PORT:-54329}"
# The cluster lives where the postgres user can reach it, whoever owns this checkout's folders.
PGDATA_DIR="${PG_DATA:-/tmp/alrotia-pg-$PG_PORT}"
export PARSE_PORT="${PARSE_PORT:-1337}"
HEALTH_URL="http://127.0.0.1:$PARSE_PORT/parse/health"

mkdir -p "$RUN"

# (c) Node modules
if [ ! -d node_modules ]; then
    npm ci
fi

# (a) PostgreSQL
as_pg() { runuser -u postgres -- "$@"; }

if [ ! -f "$PGDATA_DIR/PG_VERSION" ]; then
    mkdir -p "$PGDATA_DIR"
    chown postgres:postgres "$PGDATA_DIR"
    chmod 700 "$PGDATA_DIR"
    as_pg "$PGBIN/initdb" -D "$PGDATA_DIR" -U postgres --auth-local=trust \
        --auth-host=scram-sha-256 -E UTF8 --locale=C.UTF-8 >"$RUN/initdb.log"
fi
touch "$PGDATA_DIR.log"
chown postgres:postgres "$PGDATA_DIR.log"

if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA_DIR" status >/dev/null 2>&1; then
    as_pg "$PGBIN/pg_ctl" -D "$PGDATA_DIR" -l "$PGDATA_DIR.log" -w \
        -o "-p $PG_PORT -k $PGDATA_DIR -c listen_addresses=127.0.0.1" start >/dev/null
fi

as_pg "$PGBIN/psql" -q -h "$PGDATA_DIR" -p "$PG_PORT" -U postgres -d postgres \
    -v ON_ERROR_STOP=1 -v name=alrotia >/dev/null <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'name', :'name')
    WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'name') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'name', :'name')
    WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'name') \gexec
SQL
as_pg "$PGBIN/psql" -q -h "$PGDATA_DIR" -p "$PG_PORT" -U postgres -d alrotia \
    -v ON_ERROR_STOP=1 -c 'SET client_min_messages = warning' \
    -c 'CREATE EXTENSION IF NOT EXISTS postgis;' >/dev/null

# (b) Parse Server
healthy() {
    [ -f "$RUN/parse.ready" ] && curl -s -m 2 "$HEALTH_URL" 2>/dev/null | grep -q '"status":"ok"'
}

if ! healthy; then
    pid=""
    if [ -f "$RUN/parse.pid" ]; then
        pid="$(cat "$RUN/parse.pid")"
    fi
    if [ -z "$pid" ] || ! kill -0 "$pid" 2>/dev/null; then
        rm -f "$RUN/parse.ready"
        setsid nohup node "$HERE/server.js" >>"$RUN/parse.log" 2>&1 </dev/null &
        pid=$!
        echo "$pid" >"$RUN/parse.pid"
    fi
    for _ in $(seq 1 120); do
        if healthy; then
            break
        fi
        if ! kill -0 "$pid" 2>/dev/null; then
            break
        fi
        sleep 0.5
    done
    if ! healthy; then
        echo "Parse Server did not become healthy; last lines of $RUN/parse.log:" >&2
        tail -n 30 "$RUN/parse.log" >&2
        exit 1
    fi
fi

echo "Parse Server at http://127.0.0.1:$PARSE_PORT/parse (appId alrotia), PostgreSQL at 127.0.0.1:$PG_PORT (data in $PGDATA_DIR and $RUN)"
