#!/usr/bin/env bash
# STAND-IN for the project's backend, which has no package: starts Debian's mosquitto (config from
# stubs/mosquitto/mosquitto.conf) and the stand-in backend (stubs/backend/Backend.java) together.
# Ctrl-C stops both. State (MQTT users, screens, content, screenshots, updates) lives in
# $ZEN_STUB_DIR (default /tmp/zen-vision-stubs). Ports: $ZEN_STUB_PORT (HTTP, default 18080) and
# $ZEN_STUB_MQTT_PORT (MQTT, default 18830). Needs: a JDK (17+), mosquitto, mosquitto-clients.
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
export ZEN_STUB_DIR="$(mkdir -p "${ZEN_STUB_DIR:-/tmp/zen-vision-stubs}" && cd "${ZEN_STUB_DIR:-/tmp/zen-vision-stubs}" && pwd)"
export ZEN_STUB_PORT="${ZEN_STUB_PORT:-18080}"
MQTT_PORT="${ZEN_STUB_MQTT_PORT:-18830}"
STATE="$ZEN_STUB_DIR"

for tool in java mosquitto mosquitto_passwd; do
    command -v "$tool" >/dev/null || [ -x "/usr/sbin/$tool" ] || { echo "missing: $tool (apt-get install default-jdk-headless mosquitto mosquitto-clients)" >&2; exit 1; }
done
PATH="$PATH:/usr/sbin"

mkdir -p "$STATE/content" "$STATE/screenshots" "$STATE/screens" "$STATE/updates/packages"
# Sample content: the shipped files, plus a short test video when ffmpeg is there.
for file in "$HERE"/backend/content/*; do
    [ -e "$STATE/content/$(basename "$file")" ] || cp "$file" "$STATE/content/"
done
if [ ! -f "$STATE/content/sample.mp4" ] && command -v ffmpeg >/dev/null; then
    ffmpeg -loglevel error -f lavfi -i testsrc=duration=10:size=640x360:rate=25 \
        -pix_fmt yuv420p "$STATE/content/sample.mp4" || true
fi

# The operator's MQTT user, for publishing commands with mosquitto_pub.
if [ ! -s "$STATE/operator.pass" ]; then
    (umask 077; head -c 18 /dev/urandom | base64 | tr '+/' '-_' > "$STATE/operator.pass")
fi
if [ -f "$STATE/passwd" ]; then
    mosquitto_passwd -b "$STATE/passwd" operator "$(cat "$STATE/operator.pass")"
else
    mosquitto_passwd -c -b "$STATE/passwd" operator "$(cat "$STATE/operator.pass")"
fi

sed -e "s|@STATE_DIR@|$STATE|g" -e "s|@MQTT_PORT@|$MQTT_PORT|g" -e "s|@USER@|$(id -un)|g" \
    "$HERE/mosquitto/mosquitto.conf" > "$STATE/mosquitto.conf"

mosquitto -c "$STATE/mosquitto.conf" &
MOSQUITTO_PID=$!
echo "$MOSQUITTO_PID" > "$STATE/mosquitto.pid"
BACKEND_PID=
stop() {
    [ -n "$BACKEND_PID" ] && kill "$BACKEND_PID" 2>/dev/null || true
    kill "$MOSQUITTO_PID" 2>/dev/null || true
    rm -f "$STATE/mosquitto.pid"
}
trap stop EXIT
trap 'exit 130' INT TERM
sleep 0.5
if ! kill -0 "$MOSQUITTO_PID" 2>/dev/null; then
    echo "mosquitto did not start; see $STATE/mosquitto.log" >&2
    tail -n 5 "$STATE/mosquitto.log" >&2 || true
    exit 1
fi

cat <<INFO
Stand-ins running (state in $STATE):
  backend  http://127.0.0.1:$ZEN_STUB_PORT   content: http://127.0.0.1:$ZEN_STUB_PORT/content/ (files in $STATE/content)
  mosquitto tcp://127.0.0.1:$MQTT_PORT       operator user: operator / $(cat "$STATE/operator.pass") (also in $STATE/operator.pass)
Start the player with:
  ZEN_API_BASE_URL=http://127.0.0.1:$ZEN_STUB_PORT ZEN_UPDATE_BASE_URL=http://127.0.0.1:$ZEN_STUB_PORT MQTT_BROKER_URL=tcp://127.0.0.1:$MQTT_PORT ZEN_VISION_HOME=$STATE/player
Approve the code the player shows:  java $HERE/backend/Backend.java approve CODE [NAME]
INFO

java "$HERE/backend/Backend.java" serve &
BACKEND_PID=$!
wait "$BACKEND_PID"
