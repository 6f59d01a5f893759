#!/usr/bin/env bash
# Network namespaces for runs and tests, so that nothing the server sends (discovery broadcasts to
# 255.255.255.255 among it) leaves the machine. The server lives in namespace "hipap"; stand-in
# device N lives in "hipap-devN" at 10.99.0.(10+N) and is linked to the server's bridge br0
# (10.99.0.1) by a veth pair. The machine's own namespace has no link to any of them.
#
#   stubs/netns.sh up [N]       make the namespaces, with N devices (default 2); kept if there
#   stubs/netns.sh down         remove them
#   stubs/netns.sh exec CMD...  run CMD in the server's namespace
#   stubs/netns.sh dev N CMD... run CMD in device N's namespace
set -euo pipefail

up() {
  local n=${1:-2}
  if ! ip netns list | grep -qw hipap; then
    ip netns add hipap
    ip -n hipap link set lo up
    ip -n hipap link add br0 type bridge
    ip -n hipap addr add 10.99.0.1/24 dev br0
    ip -n hipap link set br0 up
  fi
  for i in $(seq 1 "$n"); do
    ip netns list | grep -qw "hipap-dev$i" && continue
    ip netns add "hipap-dev$i"
    ip -n "hipap-dev$i" link set lo up
    ip -n hipap link add "dev$i" type veth peer name eth0 netns "hipap-dev$i"
    ip -n hipap link set "dev$i" master br0 up
    ip -n "hipap-dev$i" addr add "10.99.0.$((10 + i))/24" dev eth0
    ip -n "hipap-dev$i" link set eth0 up
  done
}

down() {
  for ns in $(ip netns list | awk '/^hipap/ {print $1}'); do
    ip netns del "$ns"
  done
}

case "${1:-}" in
  up) shift; up "$@" ;;
  down) down ;;
  exec) shift; exec ip netns exec hipap "$@" ;;
  dev) n=$2; shift 2; exec ip netns exec "hipap-dev$n" "$@" ;;
  *) sed -n '2,11p' "$0"; exit 2 ;;
esac
