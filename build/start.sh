#!/usr/bin/env bash
# The start command. Starts the stand-in HR portal (stubs/server) on a free port, runs the app from
# its launcher, MainActivity, under Robolectric (src/test/.../StartApp.java through surefire) with
# the JVM proxy setting pointing at the stand-in, prints what the screen shows, then stops the
# server. Optional arguments: an employee id and password to sign in with, e.g. 105 pass105.
# The server's log is left in target/start-server.log.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
log=target/start-server.log
java stubs/server/hrportal/HrPortalServer.java 0 > "$log" 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT

port=
for _ in $(seq 1 300); do
    port=$(sed -n 's/^HR portal stand-in on 127\.0\.0\.1:\([0-9]*\).*/\1/p' "$log")
    [ -n "$port" ] && break
    kill -0 "$server" 2>/dev/null || { cat "$log" >&2; exit 1; }
    sleep 0.2
done
[ -n "$port" ] || { echo "the stand-in server did not start" >&2; exit 1; }
echo "Stand-in HR portal on 127.0.0.1:$port (log: $log)"

args=(-B -q test -Dtest=StartApp -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port")
if [ $# -ge 2 ]; then
    args+=(-DstartApp.id="$1" -DstartApp.password="$2")
fi
mvn "${args[@]}"
