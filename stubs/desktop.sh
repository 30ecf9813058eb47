#!/bin/bash
# Stand-in for the user's desktop: starts Xvfb and trayer (a notification area) on a free display,
# runs COMMAND there with DISPLAY set, stops both and returns the command's exit code.
# Usage: desktop.sh COMMAND...
n=90
while [ -e /tmp/.X$n-lock ] || [ -e /tmp/.X11-unix/X$n ]; do n=$((n + 1)); done
Xvfb :$n -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
xvfb=$!
export DISPLAY=:$n
for i in $(seq 50); do [ -e /tmp/.X11-unix/X$n ] && break; sleep 0.1; done
trayer >/dev/null 2>&1 &
trayer=$!
sleep 1
"$@"
rc=$?
kill $trayer $xvfb 2>/dev/null
wait $trayer $xvfb 2>/dev/null
exit $rc
