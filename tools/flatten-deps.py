#!/usr/bin/env python3
"""Writes the flat, fully pinned dependency list between the flat-deps markers of pom.xml.

Google's POMs name their AARs without <type>aar</type>, and Maven takes the nearest version
where these libraries expect the highest, so the build lists every artifact itself: this walks
the POMs from the roots below (fetching each with Maven), keeps the highest version of each
artifact, takes its type from its own <packaging>, and gives each a *:* exclusion.
Run it again after changing a root: python3 tools/flatten-deps.py
"""
import os
import re
import subprocess
import xml.etree.ElementTree as ET
from concurrent.futures import ThreadPoolExecutor

MAIN = [
    "org.jetbrains.kotlin:kotlin-stdlib:2.1.21",
    "androidx.appcompat:appcompat:1.3.1",
    "com.google.android.material:material:1.4.0",
    "androidx.constraintlayout:constraintlayout:2.0.4",
    "androidx.swiperefreshlayout:swiperefreshlayout:1.1.0",
    "androidx.recyclerview:recyclerview:1.2.1",
    "androidx.core:core-ktx:1.6.0",
    "org.jetbrains.kotlinx:kotlinx-coroutines-android:1.7.3",
    "com.github.bumptech.glide:glide:4.16.0",
    "io.socket:socket.io-client:2.1.0",
    "com.google.firebase:firebase-messaging:24.1.0",
    "com.google.android.gms:play-services-auth:20.7.0",
    "com.google.android.play:app-update:2.1.0",
    "com.journeyapps:zxing-android-embedded:4.3.0",
]
PROVIDED = ["org.robolectric:android-all:15-robolectric-14663667-2"]
TEST = ["junit:junit:4.13.2", "org.robolectric:robolectric:4.18.1"]
# Versions held where the highest asked for is not the one that works: the stdlib at the
# compiler's version, and the native runtime that has Arm's libraries as well as x86's.
PINNED = {"org.jetbrains.kotlin:kotlin-stdlib": "2.1.21",
          "org.robolectric:nativeruntime-dist-compat": "1.0.19"}
# org.json hides Android's own org.json.
LEFT_OUT = {"org.json:json"}

REPO = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"


def pom_path(g, a, v):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")


def fetch(gav):
    g, a, v = gav
    if not os.path.exists(pom_path(g, a, v)):
        subprocess.run(["mvn", "-q", "-B", "dependency:get", f"-Dartifact={g}:{a}:{v}:pom",
                        "-Dtransitive=false"], cwd="/tmp", stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return gav


def text(el, tag):
    found = el.find(NS + tag)
    if found is None:
        found = el.find(tag)
    return found.text.strip() if found is not None and found.text else None


def children(el, path):
    for ns in (NS, ""):
        found = el.findall("/".join(ns + p for p in path.split("/")))
        if found:
            return found
    return []


class Pom:
    def __init__(self, g, a, v):
        fetch((g, a, v))
        root = ET.parse(pom_path(g, a, v)).getroot()
        self.props = {}
        self.managed = {}
        parent = next(iter(children(root, "parent")), None)
        if parent is not None:
            p = Pom(text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version"))
            self.props.update(p.props)
            self.managed.update(p.managed)
        self.props.update({"project.groupId": g, "project.version": v, "project.artifactId": a,
                           "pom.version": v, "version": v, "groupId": g})
        for props in children(root, "properties"):
            for prop in props:
                self.props[prop.tag.replace(NS, "")] = (prop.text or "").strip()
        self.packaging = self.sub(text(root, "packaging") or "jar")
        for dep in children(root, "dependencyManagement/dependencies/dependency"):
            dg, da, dv = (self.sub(text(dep, t)) for t in ("groupId", "artifactId", "version"))
            if text(dep, "scope") == "import":
                self.managed.update(Pom(dg, da, clean(dv)).managed)
            else:
                self.managed[f"{dg}:{da}"] = dv
        self.deps = []
        for dep in children(root, "dependencies/dependency"):
            scope = text(dep, "scope") or "compile"
            if scope not in ("compile", "runtime", "api") or text(dep, "optional") == "true":
                continue
            dg, da = self.sub(text(dep, "groupId")), self.sub(text(dep, "artifactId"))
            dv = self.sub(text(dep, "version") or self.managed.get(f"{dg}:{da}"))
            excl = {f"{text(e, 'groupId')}:{text(e, 'artifactId')}" for e in children(dep, "exclusions/exclusion")}
            self.deps.append((dg, da, clean(dv), excl))

    def sub(self, value):
        for _ in range(5):
            if value is None or "${" not in value:
                break
            value = re.sub(r"\$\{([^}]+)\}", lambda m: self.props.get(m.group(1), m.group(0)), value)
        return value


def clean(v):
    """[1.0] -> 1.0; a range takes its lower bound."""
    v = v.strip("[]()")
    return next(p for p in v.split(",") if p)


def key(v):
    return [(0, int(p)) if p.isdigit() else (1, p) for p in re.split(r"[.\-]", v)]


def walk(roots):
    """Every artifact reachable from roots, each at the highest version asked for: passes
    repeat, expanding each artifact once at the best version found so far, until none rises."""
    best = {}
    while True:
        found, packaging = {}, {}
        queue = [(*r.split(":"), set()) for r in roots]
        while queue:
            queue = [(g, a, PINNED.get(f"{g}:{a}", v), e) for g, a, v, e in queue
                     if f"{g}:{a}" not in LEFT_OUT]
            with ThreadPoolExecutor(4) as pool:
                list(pool.map(fetch, [(g, a, v) for g, a, v, _ in queue]))
            nxt = []
            for g, a, v, excl in queue:
                ga = f"{g}:{a}"
                if ga not in found or key(v) > key(found[ga]):
                    found[ga] = v
                if ga in packaging:
                    continue
                pom = Pom(g, a, max(v, best.get(ga, v), key=key))
                packaging[ga] = pom.packaging
                for dg, da, dv, dexcl in pom.deps:
                    if f"{dg}:{da}" not in excl:
                        nxt.append((dg, da, dv, excl | dexcl))
            queue = nxt
        merged = {ga: max(v, best.get(ga, v), key=key) for ga, v in found.items()}
        if merged == best:
            return {ga: (v, packaging[ga]) for ga, v in best.items()}
        best = merged


def main():
    main_set = walk(MAIN)
    test_set = walk(MAIN + TEST)
    lines = []
    for ga in sorted(test_set):
        v, pack = main_set.get(ga) or test_set[ga]
        scope = "compile" if ga in main_set else "test"
        g, a = ga.split(":")
        kind = "aar" if pack == "aar" else "jar"
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>"
                     f"<version>{v}</version>" + (f"<type>{kind}</type>" if kind != "jar" else "")
                     + (f"<scope>{scope}</scope>" if scope != "compile" else "")
                     + "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                       "</exclusion></exclusions></dependency>")
    for r in PROVIDED:
        g, a, v = r.split(":")
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>"
                     f"<version>{v}</version><scope>provided</scope></dependency>")
    pom = open("pom.xml").read()
    begin, end = "<!-- flat-deps:begin -->", "<!-- flat-deps:end -->"
    head, rest = pom.split(begin)
    _, tail = rest.split(end)
    open("pom.xml", "w").write(head + begin + "\n" + "\n".join(lines) + "\n    " + end + tail)
    print(f"{len(lines)} dependencies written")


if __name__ == "__main__":
    main()
