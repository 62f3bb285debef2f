#!/usr/bin/env python3
"""Build step for the AARs that Maven resolves but does not put on a class path.

`main`: unzips each AAR of target/aars/main, puts its classes into target/classes, and packages the
app's res with every AAR's res through Debian's aapt into target/resources.ap_, generating the
libraries' R classes into target/generated-sources/r. The ids of the two committed R.java files are
pinned through a public.xml derived from them, so they stay in one place.
`test`: puts the test-only AARs' classes into target/test-classes and tells Robolectric where the
resource apk and the manifest are.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
COMMITTED_R = ['src/main/java/store/televizia/app/R.java', 'src/main/java/androidx/recyclerview/R.java']


def unpack(aar, classes_dir):
    """Unzips one AAR into target/aar/<name> and its jars' classes into classes_dir."""
    dest = os.path.join(T, 'aar', os.path.basename(aar)[:-4])
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if not n.startswith('META-INF/') or n.startswith('META-INF/services/'):
                        z.extract(n, classes_dir)
    return dest


def fix_values(res):
    """Rewrites the two AAPT2-only forms that aapt1 refuses."""
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        s = open(f, encoding='utf-8').read()
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if t != s:
            open(f, 'w', encoding='utf-8').write(t)


def pinned():
    """(type, name, id) of every field of the committed R.java files, styleables aside."""
    out = []
    for path in COMMITTED_R:
        typ = None
        for line in open(os.path.join(ROOT, path), encoding='utf-8'):
            m = re.match(r'\s*public static final class (\w+)', line)
            if m:
                typ = m.group(1)
            m = re.match(r'\s*public static int (\w+) = (\d+);', line)
            if m and typ != 'styleable':
                out.append((typ, m.group(1), int(m.group(2))))
    return out


def resource_types(res_dirs):
    """Every resource type in the merged table with one name of it: {type: name}."""
    found = {}
    tags = {'bool', 'color', 'dimen', 'integer', 'string', 'style', 'plurals', 'array', 'fraction', 'attr'}
    for res in res_dirs:
        for d in sorted(os.listdir(res)):
            typ = d.split('-')[0]
            files = sorted(os.listdir(os.path.join(res, d)))
            if typ != 'values':
                for f in files:
                    found.setdefault(typ, f.split('.')[0])
                continue
            for f in files:
                s = open(os.path.join(res, d, f), encoding='utf-8').read()
                for m in re.finditer(r'<(item type="(\w+)"|[\w-]+) name="([^"]+)"', s):
                    tag = m.group(1)
                    if m.group(2):
                        t = m.group(2)
                    elif tag == 'declare-styleable':
                        am = re.search(r'<attr name="(\w+)"', s[m.end():])
                        if am:
                            found.setdefault('attr', am.group(1))
                        continue
                    elif tag in ('string-array', 'integer-array'):
                        t = 'array'
                    elif tag in tags:
                        t = tag
                    else:
                        continue
                    if ':' not in m.group(3):
                        found.setdefault(t, m.group(3))
    return found


def write_public(app_res, res_dirs):
    pins = pinned()
    used = {(i >> 16) & 0xff for _, _, i in pins}
    by_type = {t: (i >> 16) & 0xff for t, _, i in pins}
    free = (n for n in range(2, 0xff) if n not in used)
    lines = ['<resources>']
    for t, name, i in pins:
        lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (t, name, i))
    # Every other type gets a slot of its own, so none lands in slot 0x01 (aapt1 wants attr there).
    for t, name in sorted(resource_types(res_dirs).items()):
        if t not in by_type:
            lines.append('  <public type="%s" name="%s" id="0x7f%02x0000"/>' % (t, name, next(free)))
    lines.append('</resources>')
    os.makedirs(os.path.join(app_res, 'values'), exist_ok=True)
    open(os.path.join(app_res, 'values', 'public.xml'), 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
    # aapt1 checks the pinned ids before it reads the layouts' @+id: declare them first.
    ids = ''.join('<item type="id" name="%s"/>' % n for t, n, _ in pins if t == 'id')
    open(os.path.join(app_res, 'values', 'ids_pinned.xml'), 'w').write('<resources>%s</resources>\n' % ids)


def package_of(aar_dir):
    m = re.search(r'package="([^"]+)"', open(os.path.join(aar_dir, 'AndroidManifest.xml'), encoding='utf-8').read())
    return m.group(1)


def main():
    classes = os.path.join(T, 'classes')
    os.makedirs(classes, exist_ok=True)
    res_dirs, pkgs = [], []
    for aar in sorted(glob.glob(os.path.join(T, 'aars', 'main', '*.aar'))):
        d = unpack(aar, classes)
        if os.path.isdir(os.path.join(d, 'res')) and os.listdir(os.path.join(d, 'res')):
            fix_values(os.path.join(d, 'res'))
            res_dirs.append(os.path.join(d, 'res'))
            pkgs.append(package_of(d))
    app_res = os.path.join(T, 'res-app')
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, 'src/main/res'), app_res)
    write_public(app_res, [app_res] + res_dirs)
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', MANIFEST,
           '-I', FRAMEWORK, '-S', app_res]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['-J', gen, '--extra-packages', ':'.join(sorted(set(pkgs))), '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    # The committed R classes are the ones compiled.
    for path in COMMITTED_R:
        os.remove(os.path.join(gen, path.split('src/main/java/')[1]))


def test():
    classes = os.path.join(T, 'test-classes')
    have = {os.path.basename(a) for a in glob.glob(os.path.join(T, 'aars', 'main', '*.aar'))}
    for aar in sorted(glob.glob(os.path.join(T, 'aars', 'test', '*.aar'))):
        if os.path.basename(aar) not in have:
            unpack(aar, classes)
    cfg = os.path.join(classes, 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=store.televizia.app\n'
                % (os.path.join(T, 'resources.ap_'), MANIFEST))


if __name__ == '__main__':
    {'main': main, 'test': test}[sys.argv[1]]()
