#!/bin/bash
# Starts the app the way Android would, under Robolectric (its host here): first the replacement
# server from stubs/server on this machine, then the Application from the manifest and the
# manifest's launcher activity. Each screen the app shows is written to target/screens/*.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
rm -rf target/server-data; cp -r stubs/server/data target/server-data
json=$(find ~/.m2/repository/org/robolectric/android-all -name 'android-all-*.jar' | head -1)
java -cp "target/test-classes:$json" replacement.ReplacementServer --port 0 --data target/server-data > target/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
until grep -q listening target/server.log; do sleep 0.2; done
url=$(sed -n 's/^listening on //p' target/server.log)
mvn -B -q test -Dtest=AppLauncherRun -Dsurefire.failIfNoSpecifiedTests=false -Dboost.server="$url"
ls target/screens/*.png
