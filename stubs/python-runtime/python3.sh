#!/bin/sh
# Stand-in for the interpreter of the downloaded Python runtime (python/bin/python3 of python-build-standalone's
# musl "install_only" archive). Packed by serve.py as that file, with @PYTHON@ replaced by this machine's python3:
# it hands every call over to it, without the PYTHONHOME the app sets for the real runtime.
unset PYTHONHOME
exec "@PYTHON@" "$@"
