#!/usr/bin/env python3
# Stand-in for the Python runtime's download mirrors (python-build-standalone releases, Alpine's musl package) and
# for a package index file, served on 127.0.0.1 for runs and tests on this machine:
#   python3 stubs/python-runtime/serve.py [PORT]     (PORT 0 picks a free one; the first line printed is "port N")
# Any path ending "-install_only.tar.gz" gets python/bin/python3 (python3.sh, handing over to this python3); under
# /broken/ an interpreter that fails instead. Any ".apk" path gets lib/ld-musl-<arch>.so.1 (ld-musl.sh), <arch>
# taken from the folder before the file. Any ".whl" path gets a small pure-Python wheel (package demo_pkg).
# Paths under /missing/ and all others answer 404.
import http.server, io, os, sys, tarfile, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))


def read(name):
    with open(os.path.join(HERE, name), "rb") as f:
        return f.read()


def tar_gz(name, data):
    buffer = io.BytesIO()
    with tarfile.open(fileobj=buffer, mode="w:gz", format=tarfile.USTAR_FORMAT) as tar:
        info = tarfile.TarInfo(name)
        info.size, info.mode = len(data), 0o755
        tar.addfile(info, io.BytesIO(data))
    return buffer.getvalue()


def wheel():
    buffer = io.BytesIO()
    files = {
        "demo_pkg/__init__.py": "GREETING = 'hello from demo_pkg'\n",
        "demo_pkg-1.0.dist-info/METADATA": "Metadata-Version: 2.1\nName: demo-pkg\nVersion: 1.0\n",
        "demo_pkg-1.0.dist-info/WHEEL": "Wheel-Version: 1.0\nGenerator: serve.py\nRoot-Is-Purelib: true\nTag: py3-none-any\n",
    }
    files["demo_pkg-1.0.dist-info/RECORD"] = "".join(f"{n},,\n" for n in files) + "demo_pkg-1.0.dist-info/RECORD,,\n"
    with zipfile.ZipFile(buffer, "w") as archive:
        for name, text in files.items():
            archive.writestr(name, text)
    return buffer.getvalue()


PYTHON = read("python3.sh").replace(b"@PYTHON@", sys.executable.encode())
BROKEN = b"#!/bin/sh\necho 'broken runtime' >&2\nexit 1\n"


class Mirror(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        body = None
        if path.startswith("/missing/"):
            pass
        elif path.endswith("-install_only.tar.gz"):
            body = tar_gz("python/bin/python3", BROKEN if path.startswith("/broken/") else PYTHON)
        elif path.endswith(".apk"):
            body = tar_gz("lib/ld-musl-%s.so.1" % path.split("/")[-2], read("ld-musl.sh"))
        elif path.endswith(".whl"):
            body = wheel()
        if body is None:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Mirror)
print("port %d" % server.server_address[1], flush=True)
server.serve_forever()
