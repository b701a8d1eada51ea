#!/usr/bin/env python3
"""In a worktree (after `mvn -o -q generate-sources`): the largest set of Java files (split pieces out) that javac
compiles together, by dropping files with errors until none is left. Writes target/fixpoint-built.txt (paths under
src/main/java). Kotlin files are left out (Java files that need them drop out too)."""
import os, re, subprocess, sys
cpf = 'target/errs-cp.txt'
if not os.path.exists(cpf) or os.path.getmtime(cpf) < os.path.getmtime('pom.xml'):
    subprocess.run(['mvn', '-o', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cpf], check=True, stdout=subprocess.DEVNULL)
cp = 'target/classes:' + ':'.join(p for p in open(cpf).read().strip().split(':') if not p.endswith('.aar'))
extra = [os.path.join(d, f) for root in ('target/generated-sources/r', 'stubs/java') for d, _, fs in os.walk(root) for f in fs if f.endswith('.java')]
files = [os.path.join(d, f) for d, _, fs in os.walk('src/main/java') for f in fs if f.endswith('.java') and not re.search(r'\.\d+\.java$', f)]
bad = set()
while True:
    cur = [f for f in files if f not in bad]
    open('target/fp-srcs.txt', 'w').write('\n'.join(cur + extra))
    os.makedirs('target/fp-out', exist_ok=True)
    r = subprocess.run(['javac', '-J-Xmx2g', '-proc:none', '-nowarn', '-Xmaxerrs', '1000000', '-encoding', 'UTF-8', '-d', 'target/fp-out', '-cp', cp, '@target/fp-srcs.txt'], capture_output=True, text=True)
    errs = set(m.group(1) for m in re.finditer(r'^(src/main/java/[^:]+\.java):\d+: error', r.stderr, re.M))
    print(len(cur), 'files,', len(errs), 'with errors', file=sys.stderr)
    if r.returncode == 0: break
    if not errs: print(r.stderr[-3000:]); sys.exit(1)
    bad |= errs
open('target/fixpoint-built.txt', 'w').write('\n'.join(sorted(os.path.relpath(f, 'src/main/java') for f in cur)) + '\n')
