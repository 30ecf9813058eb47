#!/bin/bash
# Starts the launcher on this machine's stand-ins: makes the site under target/site, serves it with
# python3 -m http.server on 127.0.0.1:$JNLP_PORT (default 8765), runs the built jar on a local copy
# of app.jnlp with keystore.jks and stubs/bin/, and stops the server when the launcher ends.
# Usage: start.sh [jfx_path]
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
port=${JNLP_PORT:-8765}
site=$root/target/site
"$root/stubs/make-site.sh" "$site" "$port"
mkdir -p "$root/target/local"
cp "$site/app.jnlp" "$root/target/local/app.jnlp"
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$site" >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
java -jar "$root/target/jnlp-launcher-1.0-jar-with-dependencies.jar" "$root/target/local/app.jnlp" \
	"$site/keystore.jks" "$root/stubs/bin/" "$@"
