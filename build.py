#!/usr/bin/env python3
"""Android pieces that Maven can't do alone (see README).

  python3 build.py deps   resolve the pom's "libs" profile, unpack AAR classes into .aar/classes.jar
                          (test-only AARs into .aar/test-classes.jar) and AAR resources into .aar/res
  python3 build.py res    aapt over src/main/res and the AARs' res: R.java into .aar/gen, .aar/app.ap_
  python3 build.py test   deps (once), res, mvn test
  python3 build.py start  deps (once), res, then the app's launcher activity under Robolectric
"""
import fcntl, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.abspath(__file__))
A = os.path.join(ROOT, ".aar")
M2 = os.path.expanduser("~/.m2/repository")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGES = ["ru.cyvezo.transport", "ru.brisarex.geo.mapssdk", "ru.rustore.geo", "ru.rustore.sdk.pushclient"]
DEP_PLUGIN = "org.apache.maven.plugins:maven-dependency-plugin:3.6.1"


def mvn(*args, cwd=ROOT):
    subprocess.run(["mvn", "-B", "-q", *args], cwd=cwd, check=True)


def packaging(g, a, v):
    pom = os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.pom")
    m = re.search(r"<packaging>\s*(\w+)\s*</packaging>", open(pom, encoding="utf-8", errors="replace").read())
    return "aar" if m and m.group(1) == "aar" else "jar"


def deps():
    os.makedirs(A, exist_ok=True)
    tree = os.path.join(A, "tree.txt")
    mvn("-P", "libs", f"{DEP_PLUGIN}:tree", f"-DoutputFile={tree}")
    arts = {}
    for line in open(tree):
        m = re.search(r"([\w.\-]+):([\w.\-]+):(\w+):(?:([\w.\-]+):)?([\w.\-]+):(compile|runtime|test|provided|system)", line)
        if not m:
            continue
        g, a, _t, _c, v, scope = m.groups()
        if g == "org.jetbrains.kotlin" or scope in ("provided", "system") or g == "local.android":
            continue
        if scope == "test" and packaging(g, a, v) != "aar":
            continue  # test jars come through Maven itself
        arts[(g, a)] = (v, scope)
    fetch = os.path.join(A, "fetch")
    os.makedirs(fetch, exist_ok=True)
    rows = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{packaging(g, a, v)}</type><exclusions><exclusion><groupId>*</groupId>"
        f"<artifactId>*</artifactId></exclusion></exclusions></dependency>\n"
        for (g, a), (v, s) in sorted(arts.items()))
    open(os.path.join(fetch, "pom.xml"), "w").write(
        "<project><modelVersion>4.0.0</modelVersion><groupId>f</groupId><artifactId>f</artifactId>"
        f"<version>1</version><dependencies>{rows}</dependencies></project>")
    lib = os.path.join(A, "lib")
    shutil.rmtree(lib, ignore_errors=True)
    mvn(f"{DEP_PLUGIN}:copy-dependencies", f"-DoutputDirectory={lib}", cwd=fetch)
    test_names = {f"{a}-{v}" for (g, a), (v, s) in arts.items() if s == "test"}
    shutil.rmtree(os.path.join(A, "res"), ignore_errors=True)
    main, test = [], []
    for f in sorted(os.listdir(lib)):
        path = os.path.join(lib, f)
        name, ext = os.path.splitext(f)
        if ext == ".aar":
            jars = unpack_aar(path, name)
        else:
            jars = [path]
        (test if name in test_names else main).extend(jars)
    merge(main, os.path.join(A, "classes.jar"))
    merge(test, os.path.join(A, "test-classes.jar"))


def unpack_aar(path, name):
    out = os.path.join(A, "unpacked", name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(path) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")] if os.path.exists(os.path.join(out, "classes.jar")) else []
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    res = os.path.join(out, "res")
    rtxt = os.path.join(out, "R.txt")
    if os.path.isdir(res) and os.listdir(res) or os.path.exists(rtxt) and os.path.getsize(rtxt):
        pkg = re.search(r'package="([\w.]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
        dest = os.path.join(A, "res", name)
        os.makedirs(dest)
        open(os.path.join(dest, "package"), "w").write(pkg)
        if os.path.isdir(res):
            filter_res(res, os.path.join(dest, "res"))
    return jars


def merge(jars, target):
    seen, services = set(), {}
    with zipfile.ZipFile(target, "w", zipfile.ZIP_DEFLATED) as out:
        for j in jars:
            with zipfile.ZipFile(j) as z:
                for e in z.infolist():
                    n = e.filename
                    if e.is_dir() or n.endswith("module-info.class") or n == "META-INF/MANIFEST.MF" \
                            or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", n) or n.startswith("META-INF/versions/"):
                        continue
                    if n.startswith("META-INF/services/"):
                        services.setdefault(n, []).append(z.read(n).decode())
                        continue
                    if n not in seen:
                        seen.add(n)
                        out.writestr(n, z.read(n))
        for n, parts in services.items():
            out.writestr(n, "\n".join(parts))


def filter_res(src, dest):
    """Copies an AAR's res so that Debian's aapt (framework API 29) accepts it."""
    macros = {}
    for d in os.listdir(src):
        if re.search(r"-v(3[0-9])\b", d):
            continue
        os.makedirs(os.path.join(dest, d))
        for f in os.listdir(os.path.join(src, d)):
            data = open(os.path.join(src, d, f), "rb").read()
            if f.endswith(".xml"):
                text = data.decode("utf-8")
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros["@macro/" + m.group(1)] = m.group(2).strip()
                text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
                text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
                text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                text = text.replace('<attr name="android:lStar"/>', "")
                if d.startswith("layout"):
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode("utf-8")
            open(os.path.join(dest, d, f), "wb").write(data)
    if macros:
        for d, _, files in os.walk(dest):
            for f in files:
                p = os.path.join(d, f)
                if f.endswith(".xml"):
                    text = open(p, encoding="utf-8").read()
                    new = re.sub(r"@macro/[\w.]+", lambda m: macros.get(m.group(0), m.group(0)), text)
                    if new != text:
                        open(p, "w", encoding="utf-8").write(new)


def res():
    with open(os.path.join(A, "res.lock"), "w") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        aapt()


def aapt():
    gen = os.path.join(A, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(ROOT, "src/main/AndroidManifest.xml")
    app_pkg = re.search(r'package="([\w.]+)"', open(manifest).read()).group(1)
    dirs, pkgs = [os.path.join(ROOT, "src/main/res")], list(APP_PACKAGES)
    for name in sorted(os.listdir(os.path.join(A, "res"))):
        d = os.path.join(A, "res", name)
        pkgs.append(open(os.path.join(d, "package")).read())
        if os.path.isdir(os.path.join(d, "res")):
            dirs.append(os.path.join(d, "res"))
    apk = os.path.join(A, "app.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-J", gen, "-F", apk, "--extra-packages", ":".join(p for p in dict.fromkeys(pkgs) if p != app_pkg)]
    for d in dirs:
        cmd += ["-S", d]
    if os.path.isdir(os.path.join(ROOT, "src/main/assets")):
        cmd += ["-A", os.path.join(ROOT, "src/main/assets")]
    subprocess.run(cmd, check=True)
    for d, _, files in os.walk(gen):
        for f in files:
            if f == "R.java":
                put_back_lstar(os.path.join(d, f))
    cfg = os.path.join(A, "test-config/com/android/tools")
    os.makedirs(cfg, exist_ok=True)
    open(os.path.join(cfg, "test_config.properties"), "w").write(
        f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package={app_pkg}\n")


def put_back_lstar(path):
    """androidx.core's ColorStateListItem reads android:lStar (API 31), which aapt's framework lacks."""
    text = open(path).read()
    if "ColorStateListItem_android_lStar" in text:
        return
    m = re.search(r"public static final int\[\] ColorStateListItem = \{([^}]*)\};", text)
    if not m:
        return
    ids = [x.strip() for x in m.group(1).split(",") if x.strip()]
    pos = sum(1 for x in ids if int(x, 16) < 0x01010647)
    ids.insert(pos, "0x01010647")
    text = text.replace(m.group(0), "public static final int[] ColorStateListItem = { %s };" % ", ".join(ids))

    def shift(mm):
        i = int(mm.group(2))
        return f"{mm.group(1)}{i + 1 if i >= pos else i};"
    text = re.sub(r"(public static final int ColorStateListItem_\w+\s*=\s*)(\d+);", shift, text)
    text = text.replace("public static final int ColorStateListItem_android_color",
                        f"public static final int ColorStateListItem_android_lStar={pos};\n        "
                        "public static final int ColorStateListItem_android_color", 1)
    open(path, "w").write(text)


def main():
    cmd = sys.argv[1] if len(sys.argv) > 1 else "test"
    if cmd == "deps" or not os.path.exists(os.path.join(A, "classes.jar")):
        deps()
    if cmd in ("res", "test", "start"):
        res()
    if cmd == "test":
        subprocess.run(["mvn", "-B", "test"], cwd=ROOT, check=True)
    if cmd == "start":
        subprocess.run(["mvn", "-B", "test", "-Dtest=StartApp", "-Dsurefire.failIfNoSpecifiedTests=false",
                        "-DtrimStackTrace=false"], cwd=ROOT, check=True)


if __name__ == "__main__":
    main()
