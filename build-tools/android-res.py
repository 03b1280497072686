#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources), with Debian's aapt (Android 10's aapt v1).

1. AAR classes: each AAR's classes.jar and libs/*.jar go into target/classes (target/aar/main)
   or target/test-classes (target/aar/test), so they are on every class path.
2. Resources: a copy of each AAR's res/ with aapt2-only syntax rewritten for aapt v1, a framework
   supplement (android-framework-31-35.txt: Android 12-15 ids Android 10 lacks), then one aapt
   package over src/main/res and all of them: target/resources.ap_ and target/R.txt.
3. R classes: each library's R.java from its AAR's R.txt with the final ids of target/R.txt, in
   target/generated-sources/r. aapt's own app R is not used: src/main/java/.../R.java is kept by
   hand, and the build fails when one of its ids disagrees with target/R.txt.
4. Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, 'target')
MAIN = os.path.join(BASE, 'src', 'main')
APP_R = os.path.join(MAIN, 'java', 'org', 'telnovio', 'radiogo', 'R.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write(text)


def aapt(*args):
    r = subprocess.run(['aapt', 'package', '-f', *args], capture_output=True, text=True)
    if r.returncode:  # the rest is noise about the pinned framework ids
        sys.exit('aapt failed:\n' + '\n'.join(l for l in r.stderr.splitlines() if 'rror' in l))


def fresh(stamp, aar):
    """Whether the AAR was unpacked (stamp written after) since it or this script changed."""
    return os.path.exists(stamp) and os.path.getmtime(stamp) >= max(os.path.getmtime(aar), os.path.getmtime(__file__))


def unpack_classes(aar, out):
    stamp = os.path.join(out, '.aar', os.path.basename(aar))
    if fresh(stamp, aar):
        return
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or re.fullmatch(r'libs/[^/]+\.jar', name):
                with z.open(name) as jar, zipfile.ZipFile(jar) as j:
                    j.extractall(out, [n for n in j.namelist() if n != 'META-INF/MANIFEST.MF'])
    write(stamp, '')


def values_fix(text):
    """aapt2-only syntax in values files, rewritten for aapt v1."""
    text = re.sub(r'<macro\b[^>]*>.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<id(\s[^>]*?)/>', r'<item type="id"\1/>', text)
    text = re.sub(r'<id(\s[^>]*)>(.*?)</id>', r'<item type="id"\1>\2</item>', text, flags=re.S)
    text = re.sub(r'<attr(\s[^>]*name="android:[^>]*)>',
                  lambda m: '<attr' + re.sub(r'\s+format="[^"]*"', '', m.group(1)) + '>', text)
    return re.sub(r'<dimen(\s[^>]*)>([^<]*%\s*)</dimen>', r'<item type="dimen" format="fraction"\1>\2</item>', text)


def unpack_res(aars):
    """Each AAR's res/ (rewritten), R.txt and package; returns [(res dir, package, R.txt text)]."""
    libs, macros = [], {}
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            files = {n: z.read(n) for n in z.namelist() if n.startswith('res/') and not n.endswith('/')}
            manifest = z.read('AndroidManifest.xml').decode()
            rtxt = z.read('R.txt').decode() if 'R.txt' in z.namelist() else ''
        for n, data in files.items():
            if n.startswith('res/values'):
                macros.update(re.findall(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', data.decode(), re.S))
        libs.append((aar, files, re.search(r'package="([^"]+)"', manifest).group(1), rtxt))
    out = []
    for aar, files, package, rtxt in libs:
        res = os.path.join(T, 'aar-res', os.path.basename(aar)[:-4], 'res')
        stamp = res + '.unpacked'
        if files:
            out.append((res, package, rtxt))
        elif rtxt.strip():
            out.append((None, package, rtxt))
        if fresh(stamp, aar):
            continue
        shutil.rmtree(res, ignore_errors=True)
        for n, data in files.items():
            if n.endswith('.xml'):
                text = data.decode()
                while '@macro/' in text:
                    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
                text = values_fix(text) if n.startswith('res/values') else text.replace('"@id/', '"@+id/')
                data = text.encode()
            path = os.path.join(res, n[4:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(data)
        write(stamp, '')
    return out


def framework_supplement():
    """A second package "android" with the Android 12-15 resources the libraries refer to."""
    fw = os.path.join(T, 'fw-supplement')
    entries = [l.split() for l in open(os.path.join(BASE, 'build-tools', 'android-framework-31-35.txt'))
               if l.strip() and not l.startswith('#')]
    values = ''.join(f'  <attr name="{n}" format="float"/>\n' if t == 'attr' else
                     f'  <{t} name="{n}">#ff808080</{t}>\n' for t, n, _ in entries)
    public = ''.join(f'  <public type="{t}" name="{n}" id="{i}"/>\n' for t, n, i in entries)
    write(os.path.join(fw, 'res', 'values', 'values.xml'), f'<resources>\n{values}</resources>\n')
    write(os.path.join(fw, 'res', 'values', 'public.xml'), f'<resources>\n{public}</resources>\n')
    write(os.path.join(fw, 'AndroidManifest.xml'), '<manifest package="android"/>\n')
    aapt('-x', '-M', os.path.join(fw, 'AndroidManifest.xml'), '-S', os.path.join(fw, 'res'),
         '-F', os.path.join(T, 'fw-supplement.apk'))


def symbols(text):
    """R.txt lines "int[] styleable Name { 0x.., .. }" / "int type name 0x.." -> {(type, name): (java type, value)}."""
    return {(t, n): (j, v.strip()) for j, t, n, v in re.findall(r'^(int(?:\[\])?) (\w+) (\w+) (.*)$', text, re.M)}


def library_r(package, rtxt, final):
    by_type = {}
    for (t, n), (j, _) in sorted(symbols(rtxt).items()):
        v = final.get((t, n), (j, '{ }' if j == 'int[]' else '0'))[1]
        by_type.setdefault(t, []).append(f'    public static final {j} {n} = {v};\n')
    body = ''.join(f'  public static final class {t} {{\n{"".join(f)}  }}\n' for t, f in by_type.items())
    write(os.path.join(T, 'generated-sources', 'r', *package.split('.'), 'R.java'),
          f'package {package};\n\npublic final class R {{\n{body}}}\n')


def check_app_r(final):
    bad, kind = [], None
    for line in open(APP_R):
        m = re.search(r'class (\w+)', line)
        kind = m.group(1) if m else kind
        m = re.search(r'static (?:final )?int (\w+) = (\w+);', line)
        if m:
            want = int(m.group(2), 0)
            got = final.get((kind, m.group(1)), (None, None))[1]
            if got is None:
                bad.append(f'  R.{kind}.{m.group(1)} = 0x{want:08x}: no such resource')
            elif int(got, 16) != want:
                bad.append(f'  R.{kind}.{m.group(1)} = 0x{want:08x}, but aapt gave {got}')
    if bad:
        sys.exit(f'{APP_R} disagrees with aapt ({T}/R.txt); pin these ids in res/values/public.xml:\n'
                 + '\n'.join(bad))


def main():
    aars = sorted(glob.glob(os.path.join(T, 'aar', 'main', '*.aar')))
    for aar in aars:
        unpack_classes(aar, os.path.join(T, 'classes'))
    for aar in glob.glob(os.path.join(T, 'aar', 'test', '*.aar')):
        unpack_classes(aar, os.path.join(T, 'test-classes'))
    libs = unpack_res(aars)
    framework_supplement()
    res_dirs = [os.path.join(MAIN, 'res')] if os.path.isdir(os.path.join(MAIN, 'res')) else []
    # A library's R.txt holds its dependencies' symbols too: the longest first puts each library
    # before its dependencies, so that its resources win (aapt: the first -S wins).
    res_dirs += [res for res, _, rtxt in sorted(libs, key=lambda lib: -len(lib[2])) if res]
    assets = ['-A', os.path.join(MAIN, 'assets')] if os.path.isdir(os.path.join(MAIN, 'assets')) else []
    os.makedirs(os.path.join(T, 'aapt-r'), exist_ok=True)  # aapt's app R.java, not compiled
    aapt('--auto-add-overlay', '--no-crunch', '-M', os.path.join(MAIN, 'AndroidManifest.xml'), *assets,
         '-I', FRAMEWORK, '-I', os.path.join(T, 'fw-supplement.apk'), *[a for d in res_dirs for a in ('-S', d)],
         '-J', os.path.join(T, 'aapt-r'), '--output-text-symbols', T, '--min-sdk-version', '23', '--target-sdk-version', '34',
         '-F', os.path.join(T, 'resources.ap_'))
    final = symbols(open(os.path.join(T, 'R.txt')).read())
    shutil.rmtree(os.path.join(T, 'generated-sources', 'r'), ignore_errors=True)
    packages = {}
    for _, package, rtxt in libs:
        packages[package] = packages.get(package, '') + rtxt
    for package, rtxt in packages.items():
        library_r(package, rtxt, final)
    check_app_r(final)
    write(os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties'),
          f'android_merged_manifest={MAIN}/AndroidManifest.xml\n'
          f'android_resource_apk={T}/resources.ap_\n'
          f'android_merged_assets={MAIN}/assets\n'
          'android_custom_package=org.telnovio.radiogo\n')


main()
