#!/usr/bin/env bash
# Starts the program's PostgreSQL database on this machine, for the server, the tests and CI.
#  - installs PostgreSQL from Debian's packages when it is missing (apt-get);
#  - keeps its data under the build folder (target/pgdata), listening on 127.0.0.1 only, on the
#    port of src/main/resources/database.properties;
#  - runs the server as the "postgres" user when called as root (PostgreSQL refuses root);
#  - preloads pg_stat_statements, which the diagnostics' most executed queries read;
#  - creates the database and its user (name and password from database.properties), and the
#    pg_stat_statements extension in the database.
# Idempotent: a server already answering on the port is left as it is.
# Usage: scripts/postgres.sh [start|stop|status]   (default: start)
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
PROPS="$ROOT/src/main/resources/database.properties"
prop() { sed -n "s/^$1=//p" "$PROPS" | tail -n 1 | tr -d '\r'; }
HOST="$(prop db.host)"; PORT="$(prop db.port)"; DB="$(prop db.name)"
DB_USER="$(prop db.user)"; DB_PASSWORD="$(prop db.password)"
DATA="$ROOT/target/pgdata"
SOCKETS=/tmp
ACTION="${1:-start}"

pg_bin() {
    local d
    d="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1 || true)"
    [ -n "$d" ] && [ -x "$d/pg_ctl" ] && echo "$d"
}

install_postgres() {
    echo "postgres.sh: installing PostgreSQL from Debian's packages"
    local SUDO=""
    [ "$(id -u)" -ne 0 ] && SUDO="sudo"
    # no default cluster: this script makes its own under target/
    $SUDO mkdir -p /etc/postgresql-common
    echo "create_main_cluster = false" | $SUDO tee /etc/postgresql-common/createcluster.conf >/dev/null
    $SUDO apt-get update -q
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q -o Dpkg::Options::=--force-confold postgresql
}

# Runs a command as the server's user: "postgres" when we are root, else ourselves.
as_server() {
    if [ "$(id -u)" -eq 0 ]; then
        runuser -u postgres -- "$@"
    else
        "$@"
    fi
}

ready() { "$BIN/pg_isready" -q -h "$HOST" -p "$PORT" >/dev/null 2>&1; }

BIN="$(pg_bin || true)"
if [ "$ACTION" = status ]; then
    [ -n "$BIN" ] && ready && { echo "postgres.sh: running on $HOST:$PORT"; exit 0; }
    echo "postgres.sh: not running on $HOST:$PORT"; exit 1
fi
if [ "$ACTION" = stop ]; then
    [ -n "$BIN" ] && [ -f "$DATA/postmaster.pid" ] && as_server "$BIN/pg_ctl" -D "$DATA" -m fast -w stop
    exit 0
fi

if [ -z "$BIN" ]; then
    install_postgres
    BIN="$(pg_bin)"
fi

if ! ready; then
    mkdir -p "$ROOT/target"
    if [ ! -f "$DATA/PG_VERSION" ]; then
        rm -rf "$DATA"
        mkdir -p "$DATA"
        if [ "$(id -u)" -eq 0 ]; then
            chown postgres:postgres "$DATA"
            # the server's user must be able to reach the data folder: let it pass through the
            # folders above (search permission only)
            d="$DATA"
            while [ "$d" != / ]; do
                d="$(dirname "$d")"
                runuser -u postgres -- test -x "$d" || chmod o+x "$d"
            done
        fi
        chmod 700 "$DATA"
        as_server "$BIN/initdb" -D "$DATA" -E UTF8 --locale=C.UTF-8 --auth-local=peer --auth-host=scram-sha-256 >/dev/null
    fi
    echo "postgres.sh: starting PostgreSQL on $HOST:$PORT (data in $DATA)"
    as_server "$BIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -w -t 60 \
        -o "-c listen_addresses=$HOST -p $PORT -c unix_socket_directories=$SOCKETS -c max_connections=300 -c shared_preload_libraries=pg_stat_statements" start >/dev/null \
        || { cat "$DATA/server.log" >&2 || true; exit 1; }
fi

# the database and its user (as the server's superuser, over the local socket)
psql_admin() { as_server "$BIN/psql" -X -q -h "$SOCKETS" -p "$PORT" -d postgres -v ON_ERROR_STOP=1 "$@"; }
if [ "$(psql_admin -tAc "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" != 1 ]; then
    psql_admin -c "CREATE ROLE \"$DB_USER\" LOGIN PASSWORD '$DB_PASSWORD'"
fi
if [ "$(psql_admin -tAc "SELECT 1 FROM pg_database WHERE datname = '$DB'")" != 1 ]; then
    psql_admin -c "CREATE DATABASE \"$DB\" OWNER \"$DB_USER\" ENCODING 'UTF8'"
fi
psql_admin -d "$DB" -c "CREATE EXTENSION IF NOT EXISTS pg_stat_statements"
echo "postgres.sh: database $DB ready on $HOST:$PORT"
