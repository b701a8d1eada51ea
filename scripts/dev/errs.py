#!/usr/bin/env python3
"""Compile every Java file of a worktree's src/main/java (split pieces *.N.java left out) with javac in one pass,
ignoring notBuilt, and print the errors that fall in the files you name (path prefixes under src/main/java).
Usage: python3 scripts/dev/errs.py [--gen] [--full] PREFIX...   (run inside your worktree)
  --gen   run `mvn -o -q generate-sources` first (needed once, and after res/ or pom changes: R and AAR classes)
  --full  print every error line of the matching files (default: count per file, then the first 60 errors)
Kotlin files are not compiled here: Java references to Kotlin classes show as errors (ignore those)."""
import os, re, subprocess, sys
args = sys.argv[1:]
gen = '--gen' in args; full = '--full' in args
prefixes = [a for a in args if not a.startswith('--')]
root = os.getcwd()
if not os.path.exists(os.path.join(root, 'pom.xml')): sys.exit('run inside your worktree')
if gen or not os.path.isdir('target/generated-sources/r'):
    subprocess.run(['mvn', '-o', '-q', '-B', 'generate-sources'], check=True)
cpf = 'target/errs-cp.txt'
if not os.path.exists(cpf) or os.path.getmtime(cpf) < os.path.getmtime('pom.xml'):
    subprocess.run(['mvn', '-o', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cpf], check=True, stdout=subprocess.DEVNULL)
cp = 'target/classes:' + ':'.join(p for p in open(cpf).read().strip().split(':') if not p.endswith('.aar'))
srcs = []
for d, _, fs in os.walk('src/main/java'):
    for f in fs:
        if f.endswith('.java') and not re.search(r'\.\d+\.java$', f): srcs.append(os.path.join(d, f))
for d, _, fs in os.walk('target/generated-sources/r'):
    for f in fs: srcs.append(os.path.join(d, f))
open('target/errs-srcs.txt', 'w').write('\n'.join(srcs))
os.makedirs('target/errs-out', exist_ok=True)
r = subprocess.run(['javac', '-J-Xmx2g', '-proc:none', '-nowarn', '-Xmaxerrs', '1000000', '-encoding', 'UTF-8', '-d', 'target/errs-out',
                    '-cp', cp, '@target/errs-srcs.txt'], capture_output=True, text=True)
blocks = re.split(r'\n(?=src/main/java/)', r.stderr)
sel, count = [], {}
for b in blocks:
    m = re.match(r'src/main/java/([^:]+):\d+: error', b)
    if not m: continue
    if prefixes and not any(m.group(1).startswith(p) for p in prefixes): continue
    sel.append(b); count[m.group(1)] = count.get(m.group(1), 0) + 1
for f, n in sorted(count.items(), key=lambda x: -x[1]): print(f'{n:5d} {f}')
print(f'{sum(count.values())} errors in {len(count)} files (javac rc {r.returncode})')
print('\n'.join(sel if full else sel[:60]))
