#!/usr/bin/env python3
"""Does what Gradle's Android plugin would do for this Maven build, run by maven-antrun-plugin:
unpacks the AARs that maven-dependency-plugin copied to target/aar (and target/aar-test) onto the
class path, links their resources and src/main/res with Debian's aapt2 into target/resi.apk for
Robolectric, and writes each library's R class from the merged symbols. The app's own R.java is
kept as written: res/values/public.xml pins its ids."""
import glob, os, re, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
L_STAR = 0x01010647  # android:lStar, newer than Debian's framework-res (API 29)


def unpack(src, classes):
    dirs = []
    for aar in sorted(glob.glob(f'{src}/*.aar')):
        d = aar[:-4]
        zipfile.ZipFile(aar).extractall(d)
        for jar in glob.glob(f'{d}/classes.jar') + glob.glob(f'{d}/libs/*.jar'):
            zipfile.ZipFile(jar).extractall(classes)
        dirs.append(d)
    return dirs


def symbols(path, parents=None):
    """{(type, name): value} of an R.txt, styleable arrays as lists; parents gets each styleable
    index's array."""
    out, array = {}, None
    for line in open(path):
        m = re.match(r'int(\[\])? (\w+) (\w+) (.*)', line.strip())
        if m:
            v = m.group(4)
            out[m.group(2), m.group(3)] = [int(x, 16) for x in re.findall(r'0x\w+', v)] if m.group(1) else int(v, 0)
            if m.group(1):
                array = m.group(3)
            elif m.group(2) == 'styleable' and parents is not None:
                parents[m.group(3)] = array
    return out


def main():
    libs = unpack(f'{T}/aar', f'{T}/classes')
    unpack(f'{T}/aar-test', f'{T}/test-classes')
    os.makedirs(f'{T}/flat', exist_ok=True)
    flats = []
    for res in [f'{d}/res' for d in libs] + ['src/main/res']:
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        for x in glob.glob(f'{res}/**/*.xml', recursive=True) if res.startswith(T) else []:
            s = open(x, encoding='utf-8').read()
            t = re.sub(r'\s*<attr name="android:lStar"\s*/>|\s+android:lStar="[^"]*"', '', s)
            if t != s:
                open(x, 'w', encoding='utf-8').write(t)
        flat = f'{T}/flat/{len(flats)}.zip'
        subprocess.run(['aapt2', 'compile', '--dir', res, '-o', flat], check=True)
        flats.append(flat)
    cmd = ['aapt2', 'link', '-I', FRAMEWORK, '--manifest', 'src/main/AndroidManifest.xml', '--auto-add-overlay',
           '-o', f'{T}/resi.apk', '--output-text-symbols', f'{T}/R.txt']
    for f in flats:
        cmd += ['-R', f]
    subprocess.run(cmd, check=True)
    merged = symbols(f'{T}/R.txt')

    packages = {}
    for d in libs:
        if not os.path.exists(f'{d}/R.txt'):
            continue
        pkg = re.search(r'package="([\w.]+)"', open(f'{d}/AndroidManifest.xml').read()).group(1)
        syms, parents = packages.setdefault(pkg, ({}, {}))
        syms.update(symbols(f'{d}/R.txt', parents))
    for pkg, (syms, parents) in packages.items():
        classes = {}
        for (kind, name), v in sorted(syms.items()):
            if kind == 'styleable':
                # The linked arrays lack android:lStar: it goes back in at its sorted place.
                array = parents.get(name, name)
                ids = merged.get((kind, array), [])
                if (kind, array + '_android_lStar') in syms:
                    ids = sorted(ids + [L_STAR])
                if isinstance(v, list):
                    classes.setdefault(kind, []).append(f'public static int[] {name} = {{ {", ".join(map(hex, ids))} }};')
                    continue
                attr = L_STAR if name == array + '_android_lStar' else merged[kind, array][merged[kind, name]]
                value = ids.index(attr)
            elif (kind, name) in merged:
                value = hex(merged[kind, name])
            else:
                continue
            classes.setdefault(kind, []).append(f'public static int {name} = {value};')
        body = ''.join(f'  public static final class {k} {{\n    ' + '\n    '.join(f) + '\n  }\n' for k, f in classes.items())
        out = f'{T}/generated-sources/r/{pkg.replace(".", "/")}'
        os.makedirs(out, exist_ok=True)
        open(f'{out}/R.java', 'w').write(f'package {pkg};\n\npublic final class R {{\n{body}}}\n')


main()
