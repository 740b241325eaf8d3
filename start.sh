#!/usr/bin/env bash
# Starts the app (MainActivity under Robolectric) against the web stand-in and runs a plain-text
# script of taps, typing, waits and shots. Usage: ./start.sh SCRIPT [DATA.json] [NAME=VALUE ...]
# NAME=VALUE arguments are string extras of the starting intent (extra_open_destination=trade_bot
# starts as a notification or the widget does). PNGs of the shots go to target/screens/.
set -euo pipefail
cd "$(dirname "$0")"
script=$(realpath "${1:?usage: ./start.sh SCRIPT [DATA.json]}")
data=""
extras=""
for arg in "${@:2}"; do
  case "$arg" in
    *=*) extras="${extras:+$extras,}$arg" ;;
    *) data="-Dwebstandin.data=$(realpath "$arg")" ;;
  esac
done
exec mvn -B -q test -Dtest=launcher.StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlaunch.script="$script" -Dlaunch.out="$PWD/target/screens" $data -Dlaunch.extras="$extras"
