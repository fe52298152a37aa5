#!/bin/sh
# Stand-in for musl's dynamic linker (lib/ld-musl-<arch>.so.1 of Alpine's musl package), which the app runs the
# Python runtime through. Packed by serve.py as that file. Like the real linker it takes its options
# (--library-path, --preload, --argv0) and then starts the program named next with the remaining arguments.
while [ $# -gt 0 ]; do
  case "$1" in
    --library-path|--preload|--argv0) shift 2 ;;
    --) shift; break ;;
    *) break ;;
  esac
done
exec "$@"
