#!/usr/bin/env bash
# Starts the app (MainActivity under Robolectric) against the web stand-in and runs a plain-text
# script of taps, typing, waits and shots. Usage: ./start.sh SCRIPT [DATA.json]
# PNGs of the shots go to target/screens/.
set -euo pipefail
cd "$(dirname "$0")"
script=$(realpath "${1:?usage: ./start.sh SCRIPT [DATA.json]}")
data=""
if [ $# -ge 2 ]; then data="-Dwebstandin.data=$(realpath "$2")"; fi
exec mvn -B -q test -Dtest=launcher.StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlaunch.script="$script" -Dlaunch.out="$PWD/target/screens" $data
