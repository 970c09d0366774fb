#!/bin/bash
# Starts the project's chat server: Debian's ejabberd with ejabberd.yml and ejabberdctl.cfg
# from this folder (see ejabberd.yml for what it serves).
#
#   bash stubs/chat-server/start.sh [RUNDIR]      (from the project root, as root)
#
# RUNDIR (default target/chat-server) receives:
#   ejabberd.yml, ejabberdctl.cfg  the configuration, with RUNDIR filled in
#   chat.local.pem, cert.pem       a self-signed certificate for chat.local and
#                                  conference.chat.local (made once, kept on restarts)
#   truststore.p12                 PKCS12 trust store holding that certificate, password
#                                  "changeit", for the tests' JVM:
#                                    -Djavax.net.ssl.trustStore=RUNDIR/truststore.p12
#                                    -Djavax.net.ssl.trustStorePassword=changeit
#                                    -Djavax.net.ssl.trustStoreType=PKCS12
#   archive.db                     the message archive (sqlite) that apiserver.ChatServer reads
#   spool/, logs/                  ejabberd's accounts and rooms, its log
# A server already running from RUNDIR is stopped first, so running this again restarts it.
# It returns once c2s (127.0.0.1:5222) and the admin API (127.0.0.1:5280/api) answer.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "${1:-target/chat-server}"
RUN=$(cd "${1:-target/chat-server}" && pwd)
CTL="ejabberdctl --ctl-config $RUN/ejabberdctl.cfg"

# ejabberd keeps the archive in sqlite through erlang-p1-sqlite3, which it only suggests
missing=""
for pkg in ejabberd erlang-p1-sqlite3; do
    dpkg -s "$pkg" >/dev/null 2>&1 || missing="$missing $pkg"
done
if [ -n "$missing" ]; then
    echo "chat server: installing$missing"
    apt-get update -q >/dev/null
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing >/dev/null
fi

bash "$HERE/stop.sh" "$RUN"

if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
    echo "chat server: 127.0.0.1:5222 is taken by another program (a system ejabberd?)" >&2
    exit 1
fi

if [ ! -s "$RUN/chat.local.pem" ] || [ ! -s "$RUN/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=chat.local" \
        -addext "subjectAltName=DNS:chat.local,DNS:conference.chat.local" \
        -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
    cat "$RUN/key.pem" "$RUN/cert.pem" > "$RUN/chat.local.pem"
    rm -f "$RUN/key.pem" "$RUN/truststore.p12"
    keytool -importcert -noprompt -alias chat.local -file "$RUN/cert.pem" \
        -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

for f in ejabberd.yml ejabberdctl.cfg; do
    sed "s|@RUNDIR@|$RUN|g" "$HERE/$f" > "$RUN/$f"
done
mkdir -p "$RUN/spool" "$RUN/logs"
chown -R ejabberd:ejabberd "$RUN"
chmod 600 "$RUN/chat.local.pem"
chmod 644 "$RUN/truststore.p12" "$RUN/cert.pem"
if ! su -s /bin/sh ejabberd -c "test -w '$RUN' -a -r '$RUN/ejabberd.yml'"; then
    echo "chat server: user ejabberd cannot reach $RUN (a parent folder is closed to it)" >&2
    exit 1
fi

$CTL start
for i in $(seq 1 120); do
    if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/5280) 2>/dev/null \
            && $CTL status >/dev/null 2>&1; then
        echo "chat server: up on 127.0.0.1:5222 (chat.local), admin API http://127.0.0.1:5280/api, run dir $RUN"
        exit 0
    fi
    sleep 0.5
done
echo "chat server: did not come up; the end of $RUN/logs/ejabberd.log:" >&2
tail -n 30 "$RUN/logs/ejabberd.log" >&2 || true
exit 1
