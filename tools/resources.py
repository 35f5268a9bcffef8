#!/usr/bin/env python3
"""Builds the app's resource APK with Debian's aapt and gives every resource the id R.java names.

aapt always makes attr type 1 and numbers the other types in the order it meets them; R.java
numbers them alphabetically with no attr type. This script runs aapt on the
manifest, res/ and assets/, renumbers the type ids inside resources.arsc and every compiled XML
file, then fails unless R.java, aapt's own R.java (renumbered) and `aapt dump resources` of the
result agree on every id.

usage: resources.py OUT.apk [--version-code N --version-name NAME] [--config test_config.properties]
"""
import argparse, os, re, shutil, struct, subprocess, sys, tempfile, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MAIN = os.path.join(ROOT, "src", "main")
R_JAVA = os.path.join(MAIN, "java", "com", "briretra", "oa", "workbench", "R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.briretra.oa.workbench"


def declared(text):
    """(type, name) -> id from R.java source, hex or decimal."""
    ids, kind = {}, None
    for line in text.splitlines():
        match = re.search(r"class (\w+) \{", line)
        if match:
            kind = match.group(1)
        match = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if match and kind != "R":
            ids[(kind, match.group(1))] = int(match.group(2), 0)
    return ids


def pool(strings):
    """A UTF-8 string pool chunk, as aapt writes them (flag 0x100)."""
    def length(value):
        return bytes([value]) if value < 0x80 else bytes([0x80 | value >> 8, value & 0xff])
    data, offsets = b"", []
    for text in strings:
        offsets.append(len(data))
        encoded = text.encode("utf-8")
        data += length(len(text)) + length(len(encoded)) + encoded + b"\0"
    data += b"\0" * (-len(data) % 4)
    start = 28 + 4 * len(strings)
    return struct.pack("<HHIIIIII", 1, 28, start + len(data), len(strings), 0, 0x100, start, 0) + \
        b"".join(struct.pack("<I", o) for o in offsets) + data


def read_pool(chunk):
    _, _, _, count, _, flags, start, _ = struct.unpack_from("<HHIIIIII", chunk)
    strings = []
    for i in range(count):
        at = start + struct.unpack_from("<I", chunk, 28 + 4 * i)[0]
        if flags & 0x100:
            at += 2 if chunk[at] & 0x80 else 1  # character count, then byte count
            size = (chunk[at] & 0x7f) << 8 | chunk[at + 1] if chunk[at] & 0x80 else chunk[at]
            at += 2 if chunk[at] & 0x80 else 1
            strings.append(bytes(chunk[at:at + size]).decode("utf-8"))
        else:
            size = struct.unpack_from("<H", chunk, at)[0]
            strings.append(chunk[at + 2:at + 2 + 2 * size].decode("utf-16-le"))
    return strings


def remap_value(buf, at, mapping):
    """Res_value at buf[at:at+8]: remaps references and attributes into this package."""
    kind, data = buf[at + 3], struct.unpack_from("<I", buf, at + 4)[0]
    if kind in (0x01, 0x02, 0x07, 0x08) and data >> 24 == 0x7f:
        struct.pack_into("<I", buf, at + 4, remap_id(data, mapping))


def remap_id(value, mapping):
    if value >> 24 != 0x7f:
        return value
    return 0x7f000000 | mapping[(value >> 16) & 0xff] << 16 | value & 0xffff


def remap_entries(chunk, mapping):
    header_size, entry_count, entries_start = struct.unpack_from("<H", chunk, 2)[0], \
        struct.unpack_from("<I", chunk, 12)[0], struct.unpack_from("<I", chunk, 16)[0]
    for i in range(entry_count):
        offset = struct.unpack_from("<I", chunk, header_size + 4 * i)[0]
        if offset == 0xffffffff:
            continue
        at = entries_start + offset
        size, flags = struct.unpack_from("<HH", chunk, at)
        if flags & 0x1:  # complex entry: parent, count, then (name, Res_value) maps
            parent, count = struct.unpack_from("<II", chunk, at + 8)
            struct.pack_into("<I", chunk, at + 8, remap_id(parent, mapping))
            for j in range(count):
                item = at + size + 12 * j
                struct.pack_into("<I", chunk, item, remap_id(struct.unpack_from("<I", chunk, item)[0], mapping))
                remap_value(chunk, item + 4, mapping)
        else:
            remap_value(chunk, at + size, mapping)


def remap_table(arsc, order):
    """Rewrites resources.arsc so type names listed in order get ids 1, 2, …; attr is dropped."""
    table = bytearray(arsc)
    header_size = struct.unpack_from("<H", table, 2)[0]
    at, out = header_size, b""
    mapping = None
    while at < len(table):
        kind, size = struct.unpack_from("<H", table, at)[0], struct.unpack_from("<I", table, at + 4)[0]
        chunk = bytearray(table[at:at + size])
        if kind == 0x0200:
            chunk, mapping = remap_package(chunk, order)
        out += bytes(chunk)
        at += size
    return struct.pack("<HHII", 2, 12, 12 + len(out), struct.unpack_from("<I", table, 8)[0]) + out, mapping


def remap_package(package, order):
    header_size = struct.unpack_from("<H", package, 2)[0]
    type_strings, _, key_strings = struct.unpack_from("<III", package, 268)
    old_types = read_pool(package[type_strings:])
    mapping = {old_types.index(name) + 1: order.index(name) + 1 for name in order}
    key_size = struct.unpack_from("<I", package, key_strings + 4)[0]
    new_types = pool(order)
    keys = bytes(package[key_strings:key_strings + key_size])
    body, at = b"", key_strings + key_size
    while at < len(package):
        kind, size = struct.unpack_from("<H", package, at)[0], struct.unpack_from("<I", package, at + 4)[0]
        chunk = bytearray(package[at:at + size])
        at += size
        if kind in (0x0201, 0x0202):
            if chunk[8] not in mapping:
                if old_types[chunk[8] - 1] != "attr" or (kind == 0x0202 and struct.unpack_from("<I", chunk, 12)[0]):
                    sys.exit("unexpected type %s" % old_types[chunk[8] - 1])
                continue  # aapt's empty attr type
            chunk[8] = mapping[chunk[8]]
            if kind == 0x0201:
                remap_entries(chunk, mapping)
        body += bytes(chunk)
    head = bytearray(package[:header_size])
    struct.pack_into("<I", head, 4, header_size + len(new_types) + len(keys) + len(body))
    struct.pack_into("<IIII", head, 268, header_size, len(order), header_size + len(new_types),
                     struct.unpack_from("<I", package, 280)[0])
    return bytearray(bytes(head) + new_types + keys + body), mapping


def remap_xml(data, mapping):
    """Compiled XML: the resource map, attribute values and CDATA values."""
    xml = bytearray(data)
    at = struct.unpack_from("<H", xml, 2)[0]
    while at < len(xml):
        kind, header, size = struct.unpack_from("<HHI", xml, at)
        if kind == 0x0180:
            for item in range(at + 8, at + size, 4):
                struct.pack_into("<I", xml, item, remap_id(struct.unpack_from("<I", xml, item)[0], mapping))
        elif kind == 0x0102:
            start, attr_size, count = struct.unpack_from("<HHH", xml, at + header + 8)
            for i in range(count):
                remap_value(xml, at + header + start + attr_size * i + 12, mapping)
        elif kind == 0x0104:
            remap_value(xml, at + header + 4, mapping)
        at += size
    return bytes(xml)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("apk")
    parser.add_argument("--version-code")
    parser.add_argument("--version-name")
    parser.add_argument("--config")
    args = parser.parse_args()
    expected = declared(open(R_JAVA, encoding="utf-8").read())
    order = sorted({kind for kind, _ in expected})
    work = tempfile.mkdtemp()
    raw_apk, gen = os.path.join(work, "raw.apk"), os.path.join(work, "gen")
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-M", os.path.join(MAIN, "AndroidManifest.xml"), "-S", os.path.join(MAIN, "res"),
               "-A", os.path.join(MAIN, "assets"), "-I", FRAMEWORK, "-F", raw_apk, "-J", gen]
    if args.version_code:
        command += ["--version-code", args.version_code, "--version-name", args.version_name, "--replace-version"]
    subprocess.run(command, check=True)

    with zipfile.ZipFile(raw_apk) as source:
        arsc, mapping = remap_table(source.read("resources.arsc"), order)
        os.makedirs(os.path.dirname(os.path.abspath(args.apk)), exist_ok=True)
        with zipfile.ZipFile(args.apk, "w") as target:
            for info in source.infolist():
                data = source.read(info)
                if info.filename == "resources.arsc":
                    info.compress_type, data = zipfile.ZIP_STORED, arsc
                elif info.filename.endswith(".xml") and data[:4] == b"\x03\x00\x08\x00":
                    data = remap_xml(data, mapping)
                target.writestr(info, data)

    generated = {}
    for path, _, files in os.walk(gen):
        for name in files:
            generated.update(declared(open(os.path.join(path, name), encoding="utf-8").read()))
    generated = {key: remap_id(value, mapping) for key, value in generated.items() if key[0] != "attr"}
    dump = subprocess.run(["aapt", "dump", "resources", args.apk], check=True, capture_output=True, text=True).stdout
    dumped = {(m.group(2), m.group(3)): int(m.group(1), 16)
              for m in re.finditer(r"resource 0x([0-9a-f]{8}) [\w.]+:(\w+)/(\w+):", dump)}
    shutil.rmtree(work)
    for label, found in (("aapt's R.java", generated), ("the APK", dumped)):
        if found != expected:
            wrong = sorted(set(found.items()) ^ set(expected.items()))
            sys.exit("resource ids in %s differ from R.java: %s" % (label, wrong))
    if args.config:
        os.makedirs(os.path.dirname(os.path.abspath(args.config)), exist_ok=True)
        with open(args.config, "w") as config:
            config.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                         % (os.path.abspath(args.apk), os.path.join(MAIN, "AndroidManifest.xml"), PACKAGE))
    print("resources: %d ids match R.java in %s" % (len(expected), args.apk))


if __name__ == "__main__":
    main()
