#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin in generate-sources).

From the AARs that maven-dependency-plugin copied to target/aars/{main,all}:
- merges every classes.jar and libs/*.jar into target/aar-classes (test-only AARs into
  target/test-aar-classes), the class folders given to kotlinc, javac and surefire;
- patches the three things in AAR res/ that Debian's aapt1 rejects;
- merges the AARs' components, permissions and meta-data into the app's manifest;
- runs aapt, which writes R.java to target/generated-sources/r and the binary resources that
  Robolectric reads to target/resources.ap_.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

TARGET = "target"
APP_ID = "com.velvabex.merchant"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", "http://schemas.android.com/tools")


def unpack(folder):
    out = []
    for name in sorted(os.listdir(folder)):
        if name.endswith(".aar"):
            dest = os.path.join(TARGET, "aar", name[:-4])
            if not os.path.isdir(dest):
                with zipfile.ZipFile(os.path.join(folder, name)) as z:
                    z.extractall(dest)
            out.append(dest)
    return out


def merge_classes(aars, dest):
    os.makedirs(dest, exist_ok=True)
    for aar in aars:
        jars = [os.path.join(aar, "classes.jar")]
        libs = os.path.join(aar, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in filter(os.path.exists, jars):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith((".class", ".kotlin_module")):
                        z.extract(entry, dest)


def patch_res(res):
    """<id name/> -> <item type=id>; one <attr> each per declare-styleable, no format= on
    android: attrs in them; forward @id/x in layouts -> @+id/x."""
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            new = text
            if os.path.basename(root).startswith("values"):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, new, flags=re.S)
            elif os.path.basename(root).startswith("layout"):
                new = re.sub(r'"@id/', '"@+id/', new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def dedupe(match):
    seen = set()

    def one(m):
        name = m.group(1)
        if name in seen:
            return ""
        seen.add(name)
        tag = m.group(0)
        if name.startswith("android:"):
            tag = re.sub(r'\s+format="[^"]*"', "", tag)
        return tag
    return re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', one, match.group(0), flags=re.S)


def merge_manifest(aars):
    text = open("src/main/AndroidManifest.xml", encoding="utf-8").read()
    app_manifest = ET.fromstring(text.replace("${applicationId}", APP_ID))
    tree = ET.ElementTree(app_manifest)
    app = app_manifest.find("application")
    have_perm = {p.get(f"{{{ANDROID}}}name") for p in app_manifest.findall("uses-permission")}
    have_comp = {c.get(f"{{{ANDROID}}}name") for c in app}
    packages = []
    for aar in aars:
        path = os.path.join(aar, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        text = open(path, encoding="utf-8").read().replace("${applicationId}", APP_ID)
        lib = ET.fromstring(text)
        if os.path.isdir(os.path.join(aar, "res")) or os.path.exists(os.path.join(aar, "R.txt")):
            packages.append(lib.get("package"))
        for perm in lib.findall("uses-permission"):
            name = perm.get(f"{{{ANDROID}}}name")
            if name not in have_perm:
                have_perm.add(name)
                app_manifest.insert(0, perm)
        lib_app = lib.find("application")
        if lib_app is None:
            continue
        for comp in lib_app:
            name = comp.get(f"{{{ANDROID}}}name")
            if name and name.startswith("."):
                name = lib.get("package") + name
                comp.set(f"{{{ANDROID}}}name", name)
            same = next((c for c in app if c.get(f"{{{ANDROID}}}name") == name), None)
            if same is None:
                app.append(comp)
            elif comp.tag == same.tag and comp.tag != "meta-data":
                for child in comp:  # e.g. every library's ComponentDiscoveryService registrars
                    if child.get(f"{{{ANDROID}}}name") not in {c.get(f"{{{ANDROID}}}name") for c in same}:
                        same.append(child)
    for el in tree.iter():
        for k in [k for k in el.attrib if k.startswith("{http://schemas.android.com/tools}")]:
            del el.attrib[k]
    tree.write(os.path.join(TARGET, "AndroidManifest.xml"), encoding="utf-8", xml_declaration=True)
    return [p for p in packages if p and p != APP_ID]


def main():
    main_aars = unpack(os.path.join(TARGET, "aars", "main"))
    all_aars = unpack(os.path.join(TARGET, "aars", "all"))
    test_aars = [a for a in all_aars if a not in main_aars]
    merge_classes(main_aars, os.path.join(TARGET, "aar-classes"))
    merge_classes(test_aars, os.path.join(TARGET, "test-aar-classes"))
    res_dirs = []
    assets = os.path.join(TARGET, "assets")
    os.makedirs(assets, exist_ok=True)
    for aar in main_aars:
        res = os.path.join(aar, "res")
        if os.path.isdir(res) and os.listdir(res):
            patch_res(res)
            res_dirs.append(res)
        if os.path.isdir(os.path.join(aar, "assets")):
            shutil.copytree(os.path.join(aar, "assets"), assets, dirs_exist_ok=True)
    packages = merge_manifest(main_aars)
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(TARGET, "AndroidManifest.xml"), "-I", FRAMEWORK, "-S", "src/main/res"]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-A", assets, "--extra-packages", ":".join(sorted(set(packages))), "-m",
            "-J", r_dir, "-F", os.path.join(TARGET, "resources.ap_")]
    sys.exit(subprocess.run(cmd).returncode)


if __name__ == "__main__":
    main()
