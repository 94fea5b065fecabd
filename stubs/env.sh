#!/bin/bash
# Stand-in environment: runs CMD with the stand-in services on 127.0.0.1:443 (stubs/services.py),
# an Xvfb display when there is none, and a stand-in keyring (gnome-keyring in a D-Bus session,
# kept under the state folder). Stops what it started when CMD ends. Usage: stubs/env.sh CMD...
STUBS=$(cd "$(dirname "$0")" && pwd)
export STUB_STATE=${STUB_STATE:-$STUBS/state}
mkdir -p "$STUB_STATE"

# certificate for every host name in stubs/hosts, and the trust store that stubs/jvm.args names
if [ ! -f "$STUB_STATE/truststore.p12" ]; then
    names=$(grep -v '^#' "$STUBS/hosts" | awk '{for (i = 2; i <= NF; i++) printf "DNS:%s,", $i}')
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=ERA stand-in" \
        -keyout "$STUB_STATE/key.pem" -out "$STUB_STATE/cert.pem" \
        -addext "subjectAltName=${names%,}" 2>/dev/null || exit 1
    keytool -importcert -noprompt -alias stand-in -file "$STUB_STATE/cert.pem" \
        -keystore "$STUB_STATE/truststore.p12" -storetype PKCS12 -storepass stand-in >/dev/null || exit 1
fi

started=()
cleanup() { [ ${#started[@]} -gt 0 ] && kill "${started[@]}" 2>/dev/null; }
trap cleanup EXIT

served() { python3 -c 'import socket; socket.create_connection(("127.0.0.1", 443), 1)' 2>/dev/null; }
if ! served; then
    python3 "$STUBS/services.py" >>"$STUB_STATE/services.log" 2>&1 &
    started+=($!)
    for _ in $(seq 50); do served && break; sleep 0.2; done
    served || { echo "stand-in services did not start, see $STUB_STATE/services.log" >&2; exit 1; }
fi

if [ -z "$DISPLAY" ]; then
    display=99
    while [ -e /tmp/.X11-unix/X$display ]; do display=$((display + 1)); done
    Xvfb :$display -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
    started+=($!)
    export DISPLAY=:$display
    for _ in $(seq 50); do [ -e /tmp/.X11-unix/X$display ] && break; sleep 0.2; done
fi

export XDG_DATA_HOME="$STUB_STATE/xdg"
mkdir -p "$XDG_DATA_HOME"
dbus-run-session -- sh -c 'printf %s stand-in | gnome-keyring-daemon --unlock --components=secrets >/dev/null; exec "$@"' sh "$@"
