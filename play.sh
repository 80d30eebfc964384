#!/usr/bin/env bash
# Starts the client in a window for player $1 (no name: a guest). When no server listens on
# PORT (default 7070), the stand-in server (stubs/TableServer.java) is started first, with the
# rest of the arguments (match, group); its log goes to target/server.log.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-7070}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if ! (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then
    tail -f /dev/null | java stubs/TableServer.java "$PORT" "${@:2}" > target/server.log 2>&1 &
    for i in 1 2 3 4 5 6 7 8 9 10; do
        (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && break
        sleep 1
    done
fi
exec java -cp "target/classes:$(cat target/classpath.txt)" -Ddarkchess.user="${1:-}" \
    -Ddarkchess.server="localhost:$PORT" org.microemu.app.Main --quit --appclassloader system unnamed.GameClient
