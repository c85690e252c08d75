#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied to target/aars and
target/aars-test, puts their classes on the class paths, compiles the resources with Debian's
aapt into target/resources.ap_ and R into target/generated-sources/r, and writes Robolectric's
test_config.properties. Usage: prepare_android.py <framework-res.apk>"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
framework = sys.argv[1]


def unpack(aar_dir, classes_dir):
    packages, res_dirs = [], []
    os.makedirs(classes_dir, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(target, aar_dir, "*.aar"))):
        if aar_dir != "aars" and os.path.exists(os.path.join(target, "aars", os.path.basename(aar))):
            continue
        out = os.path.join(target, "aar", os.path.basename(aar)[:-4])
        stamp = os.path.join(out, ".done")
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            zipfile.ZipFile(aar).extractall(out)
            for root, _, files in os.walk(os.path.join(out, "res")):
                for name in files:
                    if name.endswith(".xml"):
                        fix_res(os.path.join(root, name))
            open(stamp, "w").close()
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.endswith(".class") and not entry.startswith("META-INF"):
                            z.extract(entry, classes_dir)
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
            packages.append(package)
    return packages, res_dirs


def fix_res(path):
    """Rewrites the few aapt2-only forms in library resources into what aapt 1 reads."""
    text = open(path, encoding="utf-8").read()
    new = re.sub(r"<id name=", '<item type="id" name=', text)
    new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
    new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
    if os.sep + "layout" in path:
        new = new.replace('"@id/', '"@+id/')
    if new != text:
        open(path, "w", encoding="utf-8").write(new)


packages, res_dirs = unpack("aars", os.path.join(target, "classes"))
unpack("aars-test", os.path.join(target, "test-classes"))

r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
apk = os.path.join(target, "resources.ap_")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "--min-sdk-version", "21", "-M", manifest, "-I", framework,
       "-S", os.path.join(base, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
# aapt takes one assets folder: the app's own assets over those the AARs bring (PdfBox's fonts...).
assets = os.path.join(target, "merged-assets")
shutil.rmtree(assets, ignore_errors=True)
for src in sorted(glob.glob(os.path.join(target, "aar", "*", "assets"))) + [os.path.join(base, "src", "main", "assets")]:
    if os.path.isdir(src):
        shutil.copytree(src, assets, dirs_exist_ok=True)
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["--extra-packages", ":".join(sorted(set(packages))), "-J", r_dir, "-F", apk]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
            f"android_custom_package=com.alvario.easyview\n")
