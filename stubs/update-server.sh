#!/bin/bash
# Stand-in for the update server updates.example, which can't be reached here: a static HTTPS file
# server on port 443 of this machine (openssl s_server -WWW) that serves FOLDER, with a self-signed
# certificate for updates.example made at each start and written to target/update-server.crt.
# stubs/hosts points updates.example at this machine for the tests and the start.
# Usage: stubs/update-server.sh FOLDER
set -e
cert=$(cd "$(dirname "$0")/.." && pwd)/target/update-server.crt
key=$(mktemp)
mkdir -p "$(dirname "$cert")"
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 1 -subj /CN=updates.example \
  -addext subjectAltName=DNS:updates.example -keyout "$key" -out "$cert" 2>/dev/null
cd "$1"
exec openssl s_server -WWW -quiet -accept 443 -cert "$cert" -key "$key"
