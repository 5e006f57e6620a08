#!/usr/bin/env python3
"""The build's resource step (process-sources, after maven-dependency-plugin's copy):
unpacks the copied libraries into target/classes, compiles src/main/res over the AARs' res with
Debian's aapt, checks aapt's ids against the app's R.java, compiles an R class for each AAR
package and the app's R.java into target/classes, and writes Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.abspath(__file__))
T = os.path.join(BASE, 'target')
CLASSES, WORK = os.path.join(T, 'classes'), os.path.join(T, 'res-work')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Framework attributes newer than framework-res.apk (API 29), with their ids from android.R.attr.
NEWER_ATTRS = {'dataExtractionRules': '0x0101063e', 'lStar': '0x01010647', 'localeConfig': '0x0101065b'}


def run(*cmd):
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    out = '\n'.join(l for l in r.stdout.splitlines() if 'is beyond type entryCount' not in l)
    if r.returncode:
        sys.exit('failed: %s\n%s' % (' '.join(cmd), out))


def unzip(src, dest):
    with zipfile.ZipFile(src) as z:
        z.extractall(dest)


shutil.rmtree(WORK, ignore_errors=True)
os.makedirs(CLASSES, exist_ok=True)
aars = []  # (package, res dir or None, R.txt or None)
for lib in sorted(glob.glob(os.path.join(T, 'dependency', '*'))):
    if lib.endswith('.jar'):
        unzip(lib, CLASSES)
        continue
    d = os.path.join(WORK, 'aar', os.path.basename(lib)[:-4])
    unzip(lib, d)
    for jar in [os.path.join(d, 'classes.jar')] + glob.glob(os.path.join(d, 'libs', '*.jar')):
        if os.path.exists(jar):
            unzip(jar, CLASSES)
    res = os.path.join(d, 'res')
    for xml in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(xml, encoding='utf-8').read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        if fixed != text:
            open(xml, 'w', encoding='utf-8').write(fixed)
    pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read()).group(1)
    rtxt = os.path.join(d, 'R.txt')
    aars.append((pkg, res if os.path.isdir(res) else None, rtxt if os.path.exists(rtxt) else None))
for f in ['module-info.class', 'META-INF/MANIFEST.MF']:
    if os.path.exists(os.path.join(CLASSES, f)):
        os.remove(os.path.join(CLASSES, f))

# A small package named "android" that declares the newer framework attributes.
ext = os.path.join(WORK, 'android-ext')
os.makedirs(os.path.join(ext, 'res', 'values'))
open(os.path.join(ext, 'AndroidManifest.xml'), 'w').write(
    '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
open(os.path.join(ext, 'res', 'values', 'attrs.xml'), 'w').write(
    '<resources>\n' + ''.join('<attr name="%s" format="reference"/>\n<public type="attr" name="%s" id="%s"/>\n'
                              % (n, n, i) for n, i in NEWER_ATTRS.items()) + '</resources>\n')
run('aapt', 'package', '-f', '-x', '-M', os.path.join(ext, 'AndroidManifest.xml'), '-S', os.path.join(ext, 'res'),
    '-I', FRAMEWORK, '-F', os.path.join(WORK, 'android-ext.apk'))

gen = os.path.join(WORK, 'gen')
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
       '-M', os.path.join(BASE, 'src/main/AndroidManifest.xml'), '-S', os.path.join(BASE, 'src/main/res')]
for pkg, res, rtxt in aars:
    if res:
        cmd += ['-S', res]
cmd += ['-I', FRAMEWORK, '-I', os.path.join(WORK, 'android-ext.apk'), '-m', '-J', gen,
        '--output-text-symbols', gen, '-F', os.path.join(T, 'app.ap_')]
run(*cmd)

# aapt's ids: {(type, name): value line}
merged = {}
for line in open(os.path.join(gen, 'R.txt')):
    kind, typ, name, value = line.rstrip('\n').split(' ', 3)
    merged[(typ, name)] = (kind, value)

# The app's R.java is the first commit's: every id in it must be the one aapt gave.
wrong = []
typ = None
for line in open(os.path.join(BASE, 'src/main/java/net/obmezo/armradio/R.java')):
    m = re.search(r'class (\w+) \{', line)
    if m:
        typ = m.group(1)
    m = re.search(r'int (\w+)=(0x[0-9a-f]+);', line)
    if m and merged.get((typ, m.group(1)), (None, None))[1] != m.group(2):
        wrong.append('%s/%s: R.java %s, aapt %s' % (typ, m.group(1), m.group(2), merged.get((typ, m.group(1)))))
if wrong:
    sys.exit('R.java and aapt disagree:\n' + '\n'.join(wrong))

# One R class for each AAR package, with that AAR's own symbols and the merged ids.
sources = [os.path.join(BASE, 'src/main/java/net/obmezo/armradio/R.java')]
for pkg, res, rtxt in aars:
    if not rtxt or pkg == 'net.obmezo.armradio':
        continue
    types = {}
    for line in open(rtxt):
        kind, typ, name, _ = line.rstrip('\n').split(' ', 3)
        if (typ, name) in merged:
            types.setdefault(typ, []).append((kind, name, merged[(typ, name)][1]))
    path = os.path.join(WORK, 'libr', pkg.replace('.', '/'), 'R.java')
    if os.path.exists(path):
        continue
    os.makedirs(os.path.dirname(path))
    with open(path, 'w') as f:
        f.write('package %s;\npublic final class R {\n' % pkg)
        for typ, fields in types.items():
            f.write('public static final class %s {\n' % typ)
            for kind, name, value in fields:
                f.write('public static %s %s = %s;\n' % (kind, name, value.replace('{', 'new int[]{')))
            f.write('}\n')
        f.write('}\n')
    sources.append(path)
run(os.path.join(os.environ['JAVA_HOME'], 'bin', 'javac') if 'JAVA_HOME' in os.environ else 'javac', '--release', '17', '-nowarn', '-d', CLASSES, *sources)

tc = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
os.makedirs(tc, exist_ok=True)
with open(os.path.join(tc, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.obmezo.armradio\n'
            % (os.path.join(BASE, 'src/main/AndroidManifest.xml'), os.path.join(T, 'app.ap_')))
