#!/bin/bash
# Stops the chat server that start.sh started from RUNDIR (default target/chat-server), if it
# runs. The server runs without epmd (ejabberdctl.cfg), so nothing else is left.
#
#   bash stubs/chat-server/stop.sh [RUNDIR]
RUN=${1:-target/chat-server}
PIDFILE="$RUN/ejabberd.pid"
[ -s "$PIDFILE" ] || exit 0
PID=$(cat "$PIDFILE")
if kill -0 "$PID" 2>/dev/null; then
    ejabberdctl --ctl-config "$RUN/ejabberdctl.cfg" stop >/dev/null 2>&1 || kill "$PID" 2>/dev/null
    for i in $(seq 1 100); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.2
    done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID" 2>/dev/null
fi
rm -f "$PIDFILE"
exit 0
