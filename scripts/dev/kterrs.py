#!/usr/bin/env python3
"""Compile every Kotlin file of a worktree's src/main/java (split pieces out, notBuilt ignored) with kotlinc, the Java
files given as Java sources, and print the errors in the Kotlin files you name (path prefixes under src/main/java).
Usage (inside your worktree, after `python3 scripts/dev/errs.py --gen` once): python3 scripts/dev/kterrs.py [PREFIX...]"""
import glob, os, re, subprocess, sys
M = os.path.expanduser('~/.m2/repository/org/jetbrains')
V = '2.2.21'
jars = [f'{M}/kotlin/kotlin-compiler-embeddable/{V}/kotlin-compiler-embeddable-{V}.jar',
        f'{M}/kotlin/kotlin-stdlib/{V}/kotlin-stdlib-{V}.jar',
        f'{M}/kotlin/kotlin-script-runtime/{V}/kotlin-script-runtime-{V}.jar',
        f'{M}/kotlin/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar',
        f'{M}/kotlin/kotlin-daemon-embeddable/{V}/kotlin-daemon-embeddable-{V}.jar']
jars += glob.glob(os.path.expanduser('~/.m2/repository/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.*/kotlinx-coroutines-core-jvm-1.*.jar'))[:1]
jars += glob.glob(os.path.expanduser('~/.m2/repository/org/jetbrains/intellij/deps/trove4j/*/trove4j-*.jar'))[:1]
jars += glob.glob(os.path.expanduser('~/.m2/repository/org/jetbrains/annotations/13.0/annotations-13.0.jar'))
prefixes = sys.argv[1:]
cp = 'target/classes:' + ':'.join(p for p in open('target/errs-cp.txt').read().strip().split(':') if not p.endswith('.aar'))
srcs = [os.path.join(d, f) for d, _, fs in os.walk('src/main/java') for f in fs
        if (f.endswith('.kt') or f.endswith('.java')) and not re.search(r'\.\d+\.(java|kt)$', f)]
srcs += [os.path.join(d, f) for root in ('target/generated-sources/r', 'stubs/java') for d, _, fs in os.walk(root) for f in fs]
open('target/kt-srcs.txt', 'w').write('\n'.join(srcs))
r = subprocess.run(['java', '-Xmx2g', '-cp', ':'.join(jars), 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '-no-stdlib', '-no-reflect',
                    '-jvm-target', '17', '-Xnullability-annotations=@android.annotation:warn', '-cp', cp + ':' + ':'.join(jars[1:2]), '-d', 'target/kt-out', '-nowarn', '@target/kt-srcs.txt'],
                   capture_output=True, text=True)
count = {}
out = []
for line in r.stderr.split('\n'):
    m = re.match(r'(?:.*?/)?src/main/java/([^:]+\.kt):\d+:\d+: error', line) or re.match(r'error: .*?src/main/java/([^:]+\.kt)', line)
    if not m: continue
    if prefixes and not any(m.group(1).startswith(p) for p in prefixes): continue
    count[m.group(1)] = count.get(m.group(1), 0) + 1; out.append(line)
for f, n in sorted(count.items(), key=lambda x: -x[1]): print(f'{n:5d} {f}')
print(f'{sum(count.values())} errors in {len(count)} Kotlin files (rc {r.returncode})')
print('\n'.join(out[:80]))
if not count and r.returncode: print(r.stderr[-3000:])
