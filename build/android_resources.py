"""Android part of the Maven build (generate-sources), run by exec-maven-plugin.

Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
class path (main AARs into target/classes, test-only ones into target/test-classes), rewrites the
library res/ folders that aapt 1 cannot read, links the app's res/ with them through Debian's aapt
against framework-res.apk, writes an R class for each library package with the ids aapt gave, and
tells Robolectric where the linked resources and the manifest are.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.abspath(sys.argv[1])
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(BASE, "src/main/res")
R_SOURCES = os.path.join(TARGET, "generated-sources/r")
RESOURCE_APK = os.path.join(TARGET, "resources.ap_")


def unpack(aar, into):
    name = os.path.basename(aar)[:-4]
    folder = os.path.join(TARGET, "aar", name)
    if not os.path.isdir(folder):
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
    jars = [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs/*.jar"))
    for jar in jars:
        if os.path.isfile(jar):
            subprocess.check_call(["unzip", "-qq", "-o", jar, "-d", into])
    return folder


def rewrite_values(text):
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'<attr name="android:lStar"\s+format="[^"]*"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def rewrite_res(src, dst):
    """Copies a library res/ folder, made readable for aapt 1 against API 29."""
    macros = {}
    for values in glob.glob(os.path.join(src, "values*/*.xml")):
        with open(values, encoding="utf-8") as f:
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()):
                macros[name] = value.strip()
    for folder in os.listdir(src):
        if re.search(r"-v3\d", folder):
            continue
        for path in glob.glob(os.path.join(src, folder, "*")):
            out = os.path.join(dst, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not path.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r"@macro/([A-Za-z0-9_]+)", lambda m: macros[m.group(1)], text)
            if folder.startswith("values"):
                text = rewrite_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def library_package(folder):
    with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def write_library_r(package, rtxts, symbols):
    """Writes package.R with the symbols of the libraries' own R.txt and the app's final ids."""
    classes = {}
    for rtxt in rtxts:
        with open(rtxt, encoding="utf-8") as f:
            for line in f:
                parts = line.split(" ", 3)
                if len(parts) < 3:
                    continue
                key = (parts[1], parts[2])
                fields = classes.setdefault(parts[1], [])
                if key in symbols and symbols[key] not in fields:
                    fields.append(symbols[key])
    lines = ["package %s;" % package, "", "public final class R {"]
    for kind, fields in sorted(classes.items()):
        lines.append("  public static final class %s {" % kind)
        for java_type, name, value in fields:
            lines.append("    public static final %s %s = %s;" % (java_type, name, value))
        lines.append("  }")
    lines.append("}")
    out = os.path.join(R_SOURCES, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aars/main/*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    libraries = [unpack(aar, classes) for aar in main_aars]
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars/test/*.aar"))):
        if os.path.basename(aar) not in main_names:
            unpack(aar, test_classes)

    overlays = []
    for folder in libraries:
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            fixed = os.path.join(folder, "res-aapt")
            if not os.path.isdir(fixed):
                rewrite_res(res, fixed)
            overlays.append(fixed)

    app_res = os.path.join(TARGET, "app-res")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(APP_RES, app_res)
    shutil.rmtree(R_SOURCES, ignore_errors=True)
    os.makedirs(R_SOURCES)
    symbols_dir = os.path.join(TARGET, "r-symbols")
    os.makedirs(symbols_dir, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK, "-S", app_res]
    for res in overlays:
        command += ["-S", res]
    command += ["-J", R_SOURCES, "-F", RESOURCE_APK, "--output-text-symbols", symbols_dir]
    subprocess.check_call(command)

    symbols = {}
    with open(os.path.join(symbols_dir, "R.txt"), encoding="utf-8") as f:
        for line in f:
            java_type, kind, name, value = line.rstrip("\n").split(" ", 3)
            symbols[(kind, name)] = (java_type, name, value)
    app_package = library_package(os.path.dirname(MANIFEST))
    packages = {}
    for folder in libraries:
        rtxt = os.path.join(folder, "R.txt")
        if os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
            packages.setdefault(library_package(folder), []).append(rtxt)
    for package, rtxts in packages.items():
        if package != app_package:
            write_library_r(package, rtxts, symbols)

    config = os.path.join(test_classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as f:
        f.write("android_resource_apk=%s\n" % RESOURCE_APK)
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_custom_package=%s\n" % app_package)


if __name__ == "__main__":
    main()
