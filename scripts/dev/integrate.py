#!/usr/bin/env python3
"""Remove from pom.xml's notBuilt every file listed in target/fixpoint-built.txt (after fixpoint.py)."""
import re
p = open('pom.xml').read()
fp = set(open('target/fixpoint-built.txt').read().split())
a, b = p.index('<notBuilt>'), p.index('</notBuilt>')
lines = p[a:b].split('\n')
keep = [l for l in lines if l.strip() not in fp]
print('removed', len(lines) - len(keep))
open('pom.xml', 'w').write(p[:a] + '\n'.join(keep) + p[b:])
