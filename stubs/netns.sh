#!/usr/bin/env bash
# Network namespaces for runs and tests, so that nothing the server sends (discovery broadcasts to
# 255.255.255.255 among it) leaves the machine. The server lives in namespace "hipap"; stand-in
# device N lives in "hipap-devN" at 10.99.0.(10+N) and is linked to the server's bridge br0
# (10.99.0.1) by a veth pair. The machine's own namespace has no link to any of them.
# HIPAP_NETNS names another set (default "hipap"), so that two runs can go on side by side.
#
#   stubs/netns.sh up [N]       make the namespaces, with N devices (default 2); kept if there
#   stubs/netns.sh down         remove them
#   stubs/netns.sh exec CMD...  run CMD in the server's namespace
#   stubs/netns.sh dev N CMD... run CMD in device N's namespace
set -euo pipefail
ns=${HIPAP_NETNS:-hipap}

exists() { ip netns list | awk '{print $1}' | grep -qx "$1"; }

up() {
  local n=${1:-2}
  if ! exists "$ns"; then
    ip netns add "$ns"
    ip -n "$ns" link set lo up
    ip -n "$ns" link add br0 type bridge
    ip -n "$ns" addr add 10.99.0.1/24 dev br0
    ip -n "$ns" link set br0 up
  fi
  for i in $(seq 1 "$n"); do
    exists "$ns-dev$i" && continue
    ip netns add "$ns-dev$i"
    ip -n "$ns-dev$i" link set lo up
    ip -n "$ns" link add "dev$i" type veth peer name eth0 netns "$ns-dev$i"
    ip -n "$ns" link set "dev$i" master br0 up
    ip -n "$ns-dev$i" addr add "10.99.0.$((10 + i))/24" dev eth0
    ip -n "$ns-dev$i" link set eth0 up
  done
}

down() {
  for name in $(ip netns list | awk -v ns="$ns" '$1 == ns || index($1, ns "-dev") == 1 {print $1}'); do
    ip netns del "$name"
  done
}

case "${1:-}" in
  up) shift; up "$@" ;;
  down) down ;;
  exec) shift; exec ip netns exec "$ns" "$@" ;;
  dev) n=$2; shift 2; exec ip netns exec "$ns-dev$n" "$@" ;;
  *) sed -n '2,11p' "$0"; exit 2 ;;
esac
