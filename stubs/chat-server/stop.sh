#!/bin/bash
# Stops the chat server that start.sh started from RUNDIR (default target/chat-server), if it
# runs; also one whose RUNDIR was deleted meanwhile (found by its node name, chatserver, set in
# ejabberdctl.cfg). The server runs without epmd (see ejabberdctl.cfg), so nothing else is left.
#
#   bash stubs/chat-server/stop.sh [RUNDIR]
RUN=${1:-target/chat-server}
PID=$(cat "$RUN/ejabberd.pid" 2>/dev/null)
if [ -z "$PID" ] || ! kill -0 "$PID" 2>/dev/null; then
    PID=$(pgrep -f -- "-sname chatserver@localhost" | head -n 1)
fi
if [ -n "$PID" ]; then
    if [ -f "$RUN/ejabberdctl.cfg" ]; then
        ejabberdctl --ctl-config "$RUN/ejabberdctl.cfg" stop >/dev/null 2>&1 || kill "$PID"
    else
        kill "$PID"
    fi
    for i in $(seq 1 100); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.2
    done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
fi
rm -f "$RUN/ejabberd.pid"
exit 0
