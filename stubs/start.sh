#!/usr/bin/env bash
# Starts the stand-ins of the servers (Riak, Cosmos DB) in the background on this machine, and waits until they answer.
# Stop them with stubs/stop.sh.
set -e
cd "$(dirname "$0")"
bash riak/start.sh
bash cosmosdb/start.sh
