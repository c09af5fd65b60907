#!/usr/bin/env bash
# Starts the Riak stand-in (stubs/riak/RiakStandIn.java) in the background on port RIAK_PORT (8087), unless the port already answers.
set -e
cd "$(dirname "$0")/../.."
PORT="${RIAK_PORT:-8087}"
answers() { (echo > "/dev/tcp/localhost/$PORT") 2>/dev/null; }
answers && exit 0
mvn -q -B dependency:build-classpath -DincludeArtifactIds=riak-client -Dmdep.outputFile=target/riak-classpath.txt
nohup java -cp "$(cat target/riak-classpath.txt)" stubs/riak/RiakStandIn.java "$PORT" > stubs/riak/server.log 2>&1 &
echo $! > stubs/riak/server.pid
for i in $(seq 60); do
  answers && exit 0
  sleep 0.5
done
echo "The Riak stand-in did not answer on port $PORT; see stubs/riak/server.log" >&2
exit 1
