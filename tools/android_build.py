#!/usr/bin/env python3
"""Android step of the Maven build, run by exec-maven-plugin in `initialize` (stdlib only).

1. Unpacks each AAR (target/aar-runtime.txt, target/aar-test.txt, written by maven-dependency-plugin):
   its classes onto the class path (target/classes, or target/test-classes for test-only AARs) and its res
   into target/aar/, edited so that Debian's aapt v1 reads it.
2. Pins R.java's ids with a public.xml (attr and anim type bytes swapped, since aapt v1 wants attr first),
   runs aapt, swaps the two type bytes back in the resource table, the binary XMLs and R.txt, and fails
   when a name that res/ defines got another id than R.java's, or an id is used twice.
3. Writes each library package's R class from its R.txt with the ids of the app's table, and
   com/android/tools/test_config.properties for Robolectric.
"""
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.mivira.app"
MAX_API = 29


def swap_id(value):
    """Exchanges the attr (0x01) and anim (0x04) type bytes of an app resource id."""
    if value >> 24 == 0x7F:
        t = (value >> 16) & 0xFF
        if t == 0x01:
            return (value & 0xFF00FFFF) | 0x040000
        if t == 0x04:
            return (value & 0xFF00FFFF) | 0x010000
    return value


def read_list(path):
    if not os.path.exists(path):
        return []
    text = open(path).read().strip()
    return [p for p in text.split(os.pathsep) if p]


# ---------------------------------------------------------------- AARs

def unpack_classes(aar, zf, out_dir):
    for name in zf.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            import io
            with zipfile.ZipFile(io.BytesIO(zf.read(name))) as jar:
                for entry in jar.infolist():
                    if entry.is_dir() or entry.filename.startswith("META-INF/MANIFEST"):
                        continue
                    path = os.path.join(out_dir, entry.filename)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(jar.read(entry))


def qualifier_api(folder):
    m = re.search(r"-v(\d+)(?:-|$)", folder)
    return int(m.group(1)) if m else 0


def edit_library_res(res_dir, macros):
    """The edits aapt v1 on the API 29 framework needs (BUILD.md)."""
    for folder in os.listdir(res_dir):
        path = os.path.join(res_dir, folder)
        if qualifier_api(folder) > MAX_API:
            shutil.rmtree(path)
            continue
        for f in os.listdir(path):
            if not f.endswith(".xml"):
                continue
            fp = os.path.join(path, f)
            text = open(fp, encoding="utf-8").read()
            orig = text
            if folder.startswith("values"):
                text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
                text = re.sub(r'<attr format="[^"]*" (name="android:translation[XYZ]")', r"<attr \1", text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item type="dimen" name="\1">\2</item>', text)
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
                text = re.sub(r'\s*<macro name="[^"]*">[^<]*</macro>', "", text)
            else:
                text = text.replace('"@id/', '"@+id/')
            if "@macro/" in text:
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            if text != orig:
                with open(fp, "w", encoding="utf-8") as out:
                    out.write(text)


def collect_macros(res_dir, macros):
    for folder in os.listdir(res_dir):
        if not folder.startswith("values"):
            continue
        for f in os.listdir(os.path.join(res_dir, folder)):
            if f.endswith(".xml"):
                text = open(os.path.join(res_dir, folder, f), encoding="utf-8").read()
                for m in re.finditer(r'<macro name="([^"]*)">([^<]*)</macro>', text):
                    macros[m.group(1)] = m.group(2).strip()


def unpack_aars(target):
    runtime = read_list(os.path.join(target, "aar-runtime.txt"))
    test_only = [a for a in read_list(os.path.join(target, "aar-test.txt")) if a not in runtime]
    libs = []  # (package, R.txt text, res dir)
    aar_root = os.path.join(target, "aar")
    shutil.rmtree(aar_root, ignore_errors=True)
    macros = {}
    for i, aar in enumerate(runtime):
        with zipfile.ZipFile(aar) as zf:
            unpack_classes(aar, zf, os.path.join(target, "classes"))
            manifest = zf.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            rtxt = zf.read("R.txt").decode("utf-8") if "R.txt" in zf.namelist() else ""
            res_dir = None
            if any(n.startswith("res/") and not n.endswith("/") for n in zf.namelist()):
                res_dir = os.path.join(aar_root, "%03d-%s" % (i, os.path.basename(aar)[:-4]), "res")
                for n in zf.namelist():
                    if n.startswith("res/") and not n.endswith("/"):
                        path = os.path.join(os.path.dirname(res_dir), n)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        with open(path, "wb") as f:
                            f.write(zf.read(n))
                collect_macros(res_dir, macros)
            libs.append((package, rtxt, res_dir))
    for _, _, res_dir in libs:
        if res_dir:
            edit_library_res(res_dir, macros)
    for aar in test_only:
        with zipfile.ZipFile(aar) as zf:
            unpack_classes(aar, zf, os.path.join(target, "test-classes"))
    return libs


# ---------------------------------------------------------------- pinned ids

def read_r_java(path):
    ids, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            cls = m.group(1)
            continue
        m = re.match(r"\s*public static (?:final )?int (\w+)\s*=\s*(-?\w+);", line)
        if m and cls and cls != "styleable":
            ids[(cls, m.group(1))] = int(m.group(2), 0) & 0xFFFFFFFF
    return ids


VALUE_TAGS = {"string": "string", "color": "color", "attr": "attr", "style": "style", "dimen": "dimen",
              "bool": "bool", "integer": "integer", "array": "array", "string-array": "array",
              "integer-array": "array", "plurals": "plurals", "declare-styleable": None}


def defined_names(res_dir):
    """(type, name) of every resource that the app's own res/ defines, names as written in res/."""
    names = set()
    if not os.path.isdir(res_dir):
        return names
    for folder in os.listdir(res_dir):
        kind = folder.split("-")[0]
        for f in os.listdir(os.path.join(res_dir, folder)):
            fp = os.path.join(res_dir, folder, f)
            if f.endswith(".xml"):
                text = open(fp, encoding="utf-8").read()
                for m in re.finditer(r"@\+id/([A-Za-z0-9_.]+)", text):
                    names.add(("id", m.group(1)))
            if kind == "values":
                for el in ET.parse(fp).getroot():
                    tag = el.get("type") if el.tag == "item" else VALUE_TAGS.get(el.tag)
                    if tag:
                        names.add((tag, el.get("name")))
            else:
                names.add((kind, f.split(".")[0]))
    return names


def write_public(base, target):
    r_ids = read_r_java(os.path.join(base, "src/main/java/com/mivira/app/R.java"))
    pinned = {}
    for kind, name in defined_names(os.path.join(base, "src/main/res")):
        key = (kind, name.replace(".", "_"))
        if key in r_ids:
            pinned[(kind, name)] = r_ids[key]
    out = os.path.join(target, "public-res/values")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for (kind, name), rid in sorted(pinned.items(), key=lambda kv: kv[1]):
            f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, swap_id(rid)))
            # aapt v1 checks <public> before it reads the layouts' @+id, so ids are declared here too.
            if kind == "id":
                f.write('    <item type="id" name="%s"/>\n' % name)
        f.write("</resources>\n")
    return pinned


# ---------------------------------------------------------------- binary edits

def swap_value(buf, off):
    """Res_value at off: size u16, res0 u8, dataType u8, data u32."""
    if buf[off + 3] in (1, 2, 7, 8):
        struct.pack_into("<I", buf, off + 4, swap_id(struct.unpack_from("<I", buf, off + 4)[0]))


def swap_arsc(data):
    buf = bytearray(data)
    _, header_size, _ = struct.unpack_from("<HHI", buf, 0)
    off = header_size
    while off < len(buf):
        ctype, chsize, csize = struct.unpack_from("<HHI", buf, off)
        if ctype == 0x0200:
            type_strings = off + struct.unpack_from("<I", buf, off + 268)[0]
            offsets = type_strings + struct.unpack_from("<H", buf, type_strings + 2)[0]
            a, b = struct.unpack_from("<II", buf, offsets)[0], struct.unpack_from("<I", buf, offsets + 12)[0]
            struct.pack_into("<I", buf, offsets, b)
            struct.pack_into("<I", buf, offsets + 12, a)
            sub = off + chsize
            while sub < off + csize:
                stype, shsize, ssize = struct.unpack_from("<HHI", buf, sub)
                if stype in (0x0201, 0x0202):
                    tid = buf[sub + 8]
                    buf[sub + 8] = {1: 4, 4: 1}.get(tid, tid)
                if stype == 0x0201:
                    count, entries_start = struct.unpack_from("<II", buf, sub + 12)
                    for i in range(count):
                        eoff = struct.unpack_from("<I", buf, sub + shsize + 4 * i)[0]
                        if eoff == 0xFFFFFFFF:
                            continue
                        e = sub + entries_start + eoff
                        esize, flags = struct.unpack_from("<HH", buf, e)
                        if flags & 1:
                            struct.pack_into("<I", buf, e + 8, swap_id(struct.unpack_from("<I", buf, e + 8)[0]))
                            n = struct.unpack_from("<I", buf, e + 12)[0]
                            m = e + esize
                            for _ in range(n):
                                struct.pack_into("<I", buf, m, swap_id(struct.unpack_from("<I", buf, m)[0]))
                                swap_value(buf, m + 4)
                                m += 12
                        else:
                            swap_value(buf, e + esize)
                sub += ssize
        off += csize
    return bytes(buf)


def swap_xml(data):
    buf = bytearray(data)
    off = struct.unpack_from("<H", buf, 2)[0]
    while off < len(buf):
        ctype, chsize, csize = struct.unpack_from("<HHI", buf, off)
        if ctype == 0x0180:
            for p in range(off + chsize, off + csize, 4):
                struct.pack_into("<I", buf, p, swap_id(struct.unpack_from("<I", buf, p)[0]))
        elif ctype == 0x0102:
            ext = off + chsize
            start, size, count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(count):
                swap_value(buf, ext + start + i * size + 12)
        elif ctype == 0x0104:
            swap_value(buf, off + chsize + 4)
        off += csize
    return bytes(buf)


def swap_apk(path):
    tmp = path + ".tmp"
    with zipfile.ZipFile(path) as zin, zipfile.ZipFile(tmp, "w") as zout:
        for info in zin.infolist():
            data = zin.read(info)
            if info.filename == "resources.arsc":
                data = swap_arsc(data)
            elif info.filename.endswith(".xml") and data[:4] == b"\x03\x00\x08\x00":
                data = swap_xml(data)
            zout.writestr(info, data)
    os.replace(tmp, path)


def swap_rtxt(text):
    return re.sub(r"0x7f0[14][0-9a-f]{4}", lambda m: "0x%08x" % swap_id(int(m.group(0), 16)), text)


# ---------------------------------------------------------------- aapt and R classes

def run_aapt(base, target, libs):
    gen = os.path.join(target, "aapt-gen")
    symbols = os.path.join(target, "aapt-symbols")
    for d in (gen, symbols):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-J", gen, "-F", apk, "--output-text-symbols", symbols]
    for res in [os.path.join(base, "src/main/res"), os.path.join(target, "public-res")] + \
               [r for _, _, r in libs if r]:
        if os.path.isdir(res):
            cmd += ["-S", res]
    assets = os.path.join(base, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")
    swap_apk(apk)
    rtxt = swap_rtxt(open(os.path.join(symbols, "R.txt")).read())
    with open(os.path.join(symbols, "R.txt"), "w") as f:
        f.write(rtxt)
    return apk, rtxt


def parse_rtxt(text):
    table = {}
    for line in text.splitlines():
        m = re.match(r"(int(?:\[\])?) (\w+) (\w+) (.*)$", line.strip())
        if m:
            table[(m.group(2), m.group(3))] = (m.group(1), m.group(4).strip())
    return table


def check_pins(pinned, table):
    errors = []
    for (kind, name), rid in pinned.items():
        got = table.get((kind, name.replace(".", "_")))
        if got is None or int(got[1], 16) != rid:
            errors.append("%s/%s: R.java 0x%08x, table %s" % (kind, name, rid, got and got[1]))
    seen = {}
    for (kind, name), (t, value) in table.items():
        if t == "int" and kind != "styleable":
            if value in seen:
                errors.append("id %s used by %s and %s/%s" % (value, seen[value], kind, name))
            seen[value] = "%s/%s" % (kind, name)
    if errors:
        sys.exit("resource ids differ from R.java:\n  " + "\n  ".join(errors))


def write_library_r(target, libs, table):
    out = os.path.join(target, "generated-sources/r")
    shutil.rmtree(out, ignore_errors=True)
    packages = {}
    for package, rtxt, _ in libs:
        if package != APP_PACKAGE:
            packages.setdefault(package, {}).update(parse_rtxt(rtxt))
    for package, names in packages.items():
        by_type = {}
        for (kind, name), (t, value) in names.items():
            own = table.get((kind, name))
            if t == "int[]":
                value = own[1] if own else "{ }"
            elif kind == "styleable":
                if own is None and name == "ColorStateListItem_android_lStar":
                    own = table.get((kind, "ColorStateListItem_lStar"))
                value = own[1] if own else "0"
            else:
                value = own[1] if own else "0"
            by_type.setdefault(kind, []).append("        public static final %s %s = %s;" % (t, name, value))
        path = os.path.join(out, package.replace(".", "/"), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("package %s;\n\npublic final class R {\n" % package)
            for kind in sorted(by_type):
                f.write("    public static final class %s {\n%s\n    }\n" % (kind, "\n".join(sorted(by_type[kind]))))
            f.write("}\n")


def write_test_config(base, target, apk):
    path = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


def main():
    base, target = sys.argv[1], sys.argv[2]
    libs = unpack_aars(target)
    pinned = write_public(base, target)
    apk, rtxt = run_aapt(base, target, libs)
    table = parse_rtxt(rtxt)
    check_pins(pinned, table)
    write_library_r(target, libs, table)
    write_test_config(base, target, apk)
    print("android_build: %d AARs, %d pinned ids, %d resources" % (len(libs), len(pinned), len(table)))


if __name__ == "__main__":
    main()
