#!/usr/bin/env bash
# Part of the host stand-in: runs a scene through stub.runner.SceneRunner on one or more requests.
# Usage: stubs/run-scene.sh SCENE 'REQUEST_JSON' ['REQUEST_JSON' ...]
# Elasticsearch is found through ES_HOSTS (default 127.0.0.1:9200); BUILD_DIR picks the build folder.
set -euo pipefail
cd "$(dirname "$0")/.."
build="${BUILD_DIR:-target}"
mvn -B -q -Dstyle.color=never compile dependency:build-classpath -Dbuild.dir="$PWD/$build" -Dmdep.outputFile="$PWD/$build/classpath.txt" >&2
exec java -cp "$build/classes:$(cat "$build/classpath.txt")" stub.runner.SceneRunner "$@"
