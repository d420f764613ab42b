#!/usr/bin/env bash
# Starts or stops First Response's back end: PostgreSQL 15 in a private data directory on
# loopback, and parse-server (index.js) on http://localhost:1337/parse.
#   server.sh start   creates the database if needed, starts both, waits until the server answers
#   server.sh stop    stops both by their pids
set -euo pipefail
cd "$(dirname "$0")"
PG_BIN=/usr/lib/postgresql/15/bin
PGDATA=${FR_PG_DIR:-/tmp/firstresponse-pg}
PGPORT=${FR_PG_PORT:-54329}
mkdir -p data

# PostgreSQL won't run as root.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

answers() { curl -sf -H 'X-Parse-Application-Id: firstresponse' http://localhost:1337/parse/health > /dev/null; }

case "${1:-}" in
start)
  ! answers || exit 0
  if [ ! -s "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA"
    [ "$(id -u)" != 0 ] || chown postgres "$PGDATA"
    as_pg "$PG_BIN/initdb" -D "$PGDATA" -U postgres -A trust > /dev/null
  fi
  as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" status > /dev/null || as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -w \
    -o "-p $PGPORT -k $PGDATA -c listen_addresses=127.0.0.1" start > /dev/null
  psql -h 127.0.0.1 -p "$PGPORT" -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'firstresponse'" | grep -q 1 \
    || createdb -h 127.0.0.1 -p "$PGPORT" -U postgres firstresponse
  [ -d node_modules ] || npm ci --no-audit --no-fund
  DATABASE_URI="postgres://postgres@127.0.0.1:$PGPORT/firstresponse" nohup node index.js > data/server.log 2>&1 &
  echo $! > data/server.pid
  for _ in $(seq 60); do
    ! answers || exit 0
    sleep 1
  done
  echo "parse-server did not answer; see stubs/parse-server/data/server.log" >&2
  exit 1
  ;;
stop)
  [ ! -f data/server.pid ] || kill "$(cat data/server.pid)" 2> /dev/null || true
  rm -f data/server.pid
  as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" -m fast stop > /dev/null 2>&1 || true
  ;;
*)
  echo "usage: $0 start|stop" >&2
  exit 2
  ;;
esac
