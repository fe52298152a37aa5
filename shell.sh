#!/bin/sh
# Starts the app as a person would: ShellActivity under Robolectric with the chosen app_config.json.
#   ./shell.sh [CONFIG.json] ["tap Text;wait 500;shot name;back;at 100 200;texts"]
# Every file beside CONFIG.json is packed with it as an asset. PNGs go to target/shell/.
set -e
cd "$(dirname "$0")"
config=${1:-src/main/assets/app_config.json}
assets=target/shell-assets
rm -rf "$assets"; mkdir -p "$assets"
cp -r src/main/assets/. "$assets/"
cp -r "$(dirname "$config")/." "$assets/"
cp "$config" "$assets/app_config.json"
exec mvn -q test -Dtest=ShellLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dandroid.assets="$PWD/$assets" -Dshell.script="${2:-}" -Dshell.out="$PWD/target/shell"
