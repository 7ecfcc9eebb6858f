#!/usr/bin/env bash
# Starts the stand-in game (stubs/: a stand-in for Minecraft and NeoForge, not the real game) with
# the mod, building both first if needed. Usage: ./run.sh [--gameDir DIR] < commands
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -f "$here/mod/target/game-classpath.txt" ] || [ ! -d "$here/mod/target/classes/com" ]; then
  mvn -q -f "$here/pom.xml" install -DskipTests >&2
fi
exec java -cp "$here/mod/target/classes:$(cat "$here/mod/target/game-classpath.txt")" \
  cpw.mods.bootstraplauncher.BootstrapLauncher "$@"
