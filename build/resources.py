#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
puts their classes on the class path (target/classes, target/test-classes), compiles the app's and
the libraries' res/ with Debian's aapt into target/resources.ap_ and writes R for the app and for
each library package.

aapt v1 insists that attr is type 0x01, while the first commit's androidx/cardview/R.java gives the
attrs type 0x03 (res/values/public.xml pins the other ids). So aapt is run with attr at 0x01 and
type ids 0x01 and 0x03 are swapped afterwards in resources.arsc, in the compiled XML files and in
the generated R sources.

usage: resources.py TARGET_DIR FRAMEWORK_RES_APK
"""
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET, FRAMEWORK = sys.argv[1], sys.argv[2]
APP_PACKAGE = 'com.fenbevio.quickvideocallrec'
KEEP_R = {'androidx.cardview'}  # its R.java ships with the first commit
A, B = 0x01, 0x03  # the two type ids that trade places


def unpack(aar_dir, classes_out):
    libs = []
    for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
        out = os.path.join(TARGET, 'aar', name[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
            z.extractall(out)
        jar = os.path.join(out, 'classes.jar')
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_out, [n for n in z.namelist() if n.endswith('.class')])
        libs.append(out)
    return libs


def swap_id(v):
    if v >> 24 == 0x7f and (v >> 16) & 0xff in (A, B):
        return (v & 0xff00ffff) | ((B if (v >> 16) & 0xff == A else A) << 16)
    return v


def swap_value(buf, off):
    """A Res_value at off: size u16, res0 u8, dataType u8, data u32."""
    if buf[off + 3] in (0x01, 0x02, 0x07, 0x08):  # reference, attribute, dynamic ones
        struct.pack_into('<I', buf, off + 4, swap_id(struct.unpack_from('<I', buf, off + 4)[0]))


def fix_arsc(buf):
    header_size, = struct.unpack_from('<H', buf, 2)
    pos = header_size
    while pos < len(buf):
        ctype, chead, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:
            fix_package(buf, pos, chead, csize)
        pos += csize


def fix_package(buf, start, head, size):
    type_strings, = struct.unpack_from('<I', buf, start + 268)
    pool = start + type_strings
    first = pool + struct.unpack_from('<H', buf, pool + 2)[0]
    a, b = struct.unpack_from('<I', buf, first + 4 * (A - 1))[0], struct.unpack_from('<I', buf, first + 4 * (B - 1))[0]
    struct.pack_into('<I', buf, first + 4 * (A - 1), b)
    struct.pack_into('<I', buf, first + 4 * (B - 1), a)
    pos = start + head
    while pos < start + size:
        ctype, chead, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype in (0x0201, 0x0202):
            tid = buf[pos + 8]
            buf[pos + 8] = B if tid == A else A if tid == B else tid
        if ctype == 0x0201:
            fix_type(buf, pos, chead)
        pos += csize


def fix_type(buf, pos, head):
    count, entries_start = struct.unpack_from('<II', buf, pos + 12)
    for i in range(count):
        off, = struct.unpack_from('<I', buf, pos + head + 4 * i)
        if off == 0xffffffff:
            continue
        entry = pos + entries_start + off
        esize, flags = struct.unpack_from('<HH', buf, entry)
        if flags & 0x0001:  # a map entry: parent, count, then (name, Res_value) pairs
            struct.pack_into('<I', buf, entry + 8, swap_id(struct.unpack_from('<I', buf, entry + 8)[0]))
            n, = struct.unpack_from('<I', buf, entry + 12)
            m = entry + esize
            for _ in range(n):
                struct.pack_into('<I', buf, m, swap_id(struct.unpack_from('<I', buf, m)[0]))
                swap_value(buf, m + 4)
                m += 12
        else:
            swap_value(buf, entry + esize)


def fix_xml(buf):
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, chead, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:  # resource map
            for p in range(pos + chead, pos + csize, 4):
                struct.pack_into('<I', buf, p, swap_id(struct.unpack_from('<I', buf, p)[0]))
        elif ctype == 0x0102:  # start element
            ext = pos + chead
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(attr_count):
                swap_value(buf, ext + attr_start + i * attr_size + 12)
        elif ctype == 0x0104:  # CDATA
            swap_value(buf, pos + chead + 4)
        pos += csize


def fix_apk(path):
    tmp = path + '.tmp'
    with zipfile.ZipFile(path) as src, zipfile.ZipFile(tmp, 'w') as dst:
        for info in src.infolist():
            data = bytearray(src.read(info))
            if info.filename == 'resources.arsc':
                fix_arsc(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                fix_xml(data)
            dst.writestr(info, bytes(data))
    os.replace(tmp, path)


def fix_r(folder):
    other = {'%02x' % A: '%02x' % B, '%02x' % B: '%02x' % A}
    for dirpath, _, files in os.walk(folder):
        for f in files:
            p = os.path.join(dirpath, f)
            with open(p) as fh:
                text = fh.read()
            text = re.sub(r'0x7f(0[13])([0-9a-f]{4})', lambda m: '0x7f' + other[m.group(1)] + m.group(2), text)
            with open(p, 'w') as fh:
                fh.write(text)


def package_of(manifest):
    with open(manifest, encoding='utf-8') as fh:
        return re.search(r'package="([^"]+)"', fh.read()).group(1)


def main():
    classes = os.path.join(TARGET, 'classes')
    libs = unpack(os.path.join(TARGET, 'aars', 'main'), classes)
    unpack(os.path.join(TARGET, 'aars', 'test'), os.path.join(TARGET, 'test-classes'))
    packages = sorted({package_of(os.path.join(l, 'AndroidManifest.xml')) for l in libs
                       if os.path.exists(os.path.join(l, 'R.txt')) and os.path.getsize(os.path.join(l, 'R.txt'))} - KEEP_R)
    r_dir = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', r_dir, '-F', apk,
           '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(ROOT, 'src', 'main', 'res'), '--custom-package', APP_PACKAGE,
           '--extra-packages', ':'.join(packages)]
    for l in libs:
        if os.path.isdir(os.path.join(l, 'res')):
            cmd += ['-S', os.path.join(l, 'res')]
    subprocess.run(cmd, check=True)
    fix_apk(apk)
    fix_r(r_dir)


main()
