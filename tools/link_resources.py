#!/usr/bin/env python3
"""Unpacks the AAR dependencies and links the resources with Debian's aapt (v1).

Run by the pom at generate-sources, after copy-dependencies has put every AAR in target/aar:
classes go to target/classes, the library R classes to target/generated-sources/r, the linked
resources to target/resources.ap_, and Robolectric's test_config.properties to target/test-classes.
"""
import glob, os, re, shutil, subprocess, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
main = os.path.join(root, "src", "main")
framework = "/usr/share/android-framework-res/framework-res.apk"
# The committed R classes place these types; every other type is pinned above attr (aapt v1 wants
# attr first).
fixed = {"attr": 0x04, "dimen": 0x07, "drawable": 0x08, "id": 0x0A, "mipmap": 0x0E,
         "string": 0x10, "style": 0x11, "xml": 0x13}
committed = {"online.lorvoza.roadrecord", "androidx.recyclerview"}


def unpack():
    libraries, packages = [], []
    unpacked = os.path.join(target, "aars")
    shutil.rmtree(unpacked, ignore_errors=True)
    for name in sorted(os.listdir(os.path.join(target, "aar"))):
        folder = os.path.join(unpacked, name[:-4])
        zipfile.ZipFile(os.path.join(target, "aar", name)).extractall(folder)
        for jar in glob.glob(os.path.join(folder, "classes.jar")) + sorted(glob.glob(os.path.join(folder, "libs", "*.jar"))):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(target, "classes"), [n for n in z.namelist() if not n.startswith("META-INF/")])
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            patch(res)
            libraries.append(res)
        rtxt = os.path.join(folder, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt):
            manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if package not in committed:
                packages.append(package)
    return libraries, packages


def patch(res):
    # aapt2-only syntax and an attribute newer than the framework that aapt links against.
    for folder in os.listdir(res):
        if not folder.startswith("values"):
            continue
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def types(resdirs):
    # One existing entry of each resource type, to pin that type's id.
    tags = {"color": "color", "bool": "bool", "integer": "integer", "plurals": "plurals", "fraction": "fraction",
            "array": "array", "string-array": "array", "integer-array": "array"}
    found = {}
    for res in resdirs:
        for folder in sorted(os.listdir(res)):
            for name in sorted(os.listdir(os.path.join(res, folder))):
                if not folder.startswith("values"):
                    found.setdefault(folder.split("-")[0], name.split(".")[0])
                    continue
                for tag, attributes in re.findall(r"<([\w-]+)\s([^>]*)>", open(os.path.join(res, folder, name), encoding="utf-8").read()):
                    kind = re.search(r'type="([^"]+)"', attributes) if tag == "item" else None
                    kind = kind.group(1) if kind else tags.get(tag)
                    entry = re.search(r'name="([^"]+)"', attributes)
                    if kind and entry:
                        found.setdefault(kind, entry.group(1))
    return found


def public(resdirs):
    free = [i for i in range(0x05, 0x30) if i not in fixed.values()]
    lines = []
    for kind, entry in sorted(types(resdirs).items()):
        if kind not in fixed:
            lines.append('  <public type="%s" name="%s" id="0x7f%02x0000"/>' % (kind, entry, free.pop(0)))
    folder = os.path.join(target, "public-res", "values")
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "public.xml"), "w", encoding="utf-8").write(
        "<resources>\n" + "\n".join(lines) + "\n</resources>\n")
    return os.path.dirname(folder)


def link(libraries, packages):
    out = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    resdirs = [os.path.join(main, "res")] + libraries
    assets = os.path.join(main, "assets")
    os.makedirs(assets, exist_ok=True)
    command = ["aapt", "package", "-f", "--auto-add-overlay", "-M", os.path.join(main, "AndroidManifest.xml"),
               "-I", framework, "-A", assets, "-m", "-F", os.path.join(target, "resources.ap_"), "-J", out,
               "--extra-packages", ":".join(packages), "-S", public(resdirs)]
    for res in resdirs:
        command += ["-S", res]
    subprocess.run(command, check=True)
    # The committed R classes stay as they are.
    shutil.rmtree(os.path.join(out, "online"), ignore_errors=True)
    core = os.path.join(out, "androidx", "core", "R.java")
    text = open(core, encoding="utf-8").read()
    open(core, "w", encoding="utf-8").write(re.sub(
        r"(public static final int ColorStateListItem_lStar = (\d+);)",
        r"\1\n        public static final int ColorStateListItem_android_lStar = \2;", text))


def config():
    folder = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "test_config.properties"), "w", encoding="utf-8").write(
        "android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n"
        "android_custom_package=online.lorvoza.roadrecord\n" % (
            os.path.join(target, "resources.ap_"), os.path.join(main, "AndroidManifest.xml"),
            os.path.join(main, "assets")))


libraries, packages = unpack()
link(libraries, packages)
config()
