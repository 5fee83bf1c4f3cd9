#!/usr/bin/env python3
"""Moves the MainActivity members that compile from the pieces MainActivity.N.java into
MainActivity.java (a development aid for the merge described in shell.md 2.3/2.4).

Run in the checkout after `mvn -B -q generate-sources` and `python3 /work/notes/trycompile.py`
(which leaves the included classes compiled in target/trycompile):
    python3 build/move_members.py [--dry] [--keep-out name,name]
It builds MainActivity.java from its own members plus every piece member (first piece by ORDER
wins a repeated field, FIELD_PIECE picks the type shell.md 2.3 chose), applies the renames
(ALIAS, REWRITES: aliased types, obfuscated androidx calls), compiles with javac, drops every
member, import and interface with an error and repeats until it compiles. Then it removes the
moved members from the pieces (a repeated field from every piece) and deletes emptied pieces.
Reduced copies: where MainActivity.java holds a member that a piece also holds (a copy left
without the lines that name screens or types not yet in the build, marked "Reduced copy"), the
piece's full member is tried first and replaces the copy as soon as it compiles; until then the
copy stays and the piece keeps the full member.
--dry leaves the pieces as they are (MainActivity.java is still rewritten).
--why-reduced a,b: the same for the reduced copies in MainActivity.java.
--with a/B.java,c/D.java compiles those files beside it (their own errors are ignored): for
files that wait on MainActivity's members while it waits on them.
--why a,b prints the compile errors of the named members and stops (MainActivity.java is rewritten:
check it out again afterwards).
"""
import re, os, sys, subprocess, json

ROOT = subprocess.run(['git', 'rev-parse', '--show-toplevel'], capture_output=True, text=True).stdout.strip()
SRC = ROOT + '/src/main/java'
DIR = SRC + '/com/valletro/mwinner'
CLASS = 'MainActivity'
# piece priority for field choice (first wins)
ORDER = [9, 10, 11, 6, 2, 4, 7, 8, 3, 5, 12, 1]
# field name -> piece whose declaration wins (shell.md 2.3)
FIELD_PIECE = {'fragmentTopPage': 4, 'fragmentThirdPage': 9, 'detailDialogFragment': 9,
               'chartFragment': 3, 'bottomBar': 3, 'accountModule': 5, 'imageNotices': 8,
               'refreshListener': 1, 'requestCallback': 1, 'facebookHelper': 9, 'dataManager': None}
# fields/inner classes to drop (renamed duplicates; dataManager lives in BaseActivity)
DROP = {'settingsIntent', 'alertRegReceiver', 'hideRunnable2', 'delayedRunnable',
        'changePasswordDialog', 'activityHelper', 'dataItems', 'pendingTab', 'dataManager',
        'layoutHelper'}
KEEP_OUT = set()

REWRITES = [
    (r'getSupportFragmentManager\(\)\.h0\(', 'getSupportFragmentManager().findFragmentById('),
    (r'getSupportFragmentManager\(\)\.i0\(', 'getSupportFragmentManager().findFragmentByTag('),
    (r'getSupportFragmentManager\(\)\.m\(\)', 'getSupportFragmentManager().beginTransaction()'),
    (r'getSupportFragmentManager\(\)\.e0\(\)', 'getSupportFragmentManager().executePendingTransactions()'),
    (r'\b(ft|bar|transaction|fragmentTransaction|trans1|trans)\.b\(', r'\1.add('),
    (r'\b(ft|bar|transaction|fragmentTransaction|trans1|trans)\.n\(', r'\1.remove('),
    (r'\b(ft|bar|transaction|fragmentTransaction|trans1|trans)\.p\(', r'\1.replace('),
    (r'\b(ft|bar|transaction|fragmentTransaction|trans1|trans)\.i\(\)', r'\1.commit()'),
    (r'\.V\(getSupportFragmentManager\(\)', '.show(getSupportFragmentManager()'),
    (r'\.J\(\);', '.dismiss();'),
    (r'\.I\(\);', '.dismissAllowingStateLoss();'),
    (r'\.L\(\)', '.getDialog()'),
    (r'\bsettingsIntent\b', 'launchIntent'),
    (r'\balertRegReceiver\b', 'alertReceiver'),
    (r'\bhideRunnable2\b', 'hideRunnable'),
    (r'\bdelayedRunnable\b', 'hideRunnable'),
    (r'\bchangePasswordDialog\b', 'adManager'),
    (r'\bpublic boolean accepts\(', 'public boolean canRequest('),
    (r'\bcanHandleRequest\(', 'canRequest('),
    (r'\bnew ExpandableStockAdapter\(', 'new BackgroundLoadTask('),
    (r'\bFileUtils\.executeTask\(', 'FileUtils.execute('),
    (r'\bnotifyEvent\(', 'dispatchEvent('),
]


def scan(text):
    """Yields (start, end, kind, name) for the top-level members of the single class in text."""
    i, n = 0, len(text)
    depth = 0
    members = []
    cls_open = None
    seg_start = None
    paren = 0
    first_brace_in_seg = None
    while i < n:
        c = text[i]
        if text.startswith('//', i):
            j = text.find('\n', i); i = n if j < 0 else j; continue
        if text.startswith('/*', i):
            j = text.find('*/', i + 2); i = j + 2; continue
        if c == '"':
            if text.startswith('"""', i):
                j = text.find('"""', i + 3); i = j + 3; continue
            j = i + 1
            while text[j] != '"':
                j += 2 if text[j] == '\\' else 1
            i = j + 1; continue
        if c == "'":
            j = i + 1
            while text[j] != "'":
                j += 2 if text[j] == '\\' else 1
            i = j + 1; continue
        if c == '{':
            if cls_open is None:
                cls_open = i; depth = 1; seg_start = i + 1; i += 1; continue
            if depth == 1 and paren == 0 and first_brace_in_seg is None:
                first_brace_in_seg = i
            depth += 1
        elif c == '}':
            depth -= 1
            if depth == 1 and cls_open is not None and paren == 0:
                head = text[seg_start:first_brace_in_seg]
                # a method/class body ends the member unless it's a field initializer
                if '=' not in strip_code(head).split('(')[0] or re.search(r'\bclass\b|\binterface\b|\benum\b', strip_code(head)):
                    members.append((seg_start, i + 1))
                    seg_start = i + 1; first_brace_in_seg = None
            if depth == 0:
                return members, cls_open, i
        elif c == '(':
            paren += 1
        elif c == ')':
            paren -= 1
        elif c == ';' and depth == 1 and paren == 0 and cls_open is not None:
            members.append((seg_start, i + 1))
            seg_start = i + 1; first_brace_in_seg = None
        i += 1
    raise Exception('unbalanced')


def strip_code(s):
    s = re.sub(r'//[^\n]*', '', s)
    s = re.sub(r'/\*.*?\*/', '', s, flags=re.S)
    s = re.sub(r'@\w+(\([^)]*\))?', '', s)
    return s


def classify(src):
    code = strip_code(src)
    code = re.sub(r'"(\\.|[^"\\])*"', '""', code)
    m = re.search(r'\b(class|interface|enum)\s+(\w+)', code.split('{')[0])
    if m:
        return 'class', m.group(2)
    head = code.split('{')[0]
    pre_eq = head.split('=')[0]
    if '(' in pre_eq:
        m = re.search(r'(\w+)\s*\(', pre_eq)
        params = pre_eq[pre_eq.index('(') + 1:]
        sig = re.sub(r'\s+', ' ', params.split(')')[0]).strip()
        sig = ','.join(p.strip().rsplit(' ', 1)[0].split('.')[-1] if ' ' in p.strip() else p for p in sig.split(',')) if sig else ''
        return 'method', m.group(1) + '(' + sig + ')'
    names = re.findall(r'(\w+)\s*(?:\[\s*\])*\s*(?:=|,|;|$)', pre_eq.strip().rstrip(';'))
    return 'field', pre_eq.strip().rstrip(';').split(',')[0].split()[-1] if names else pre_eq.strip()


def field_names(src):
    code = strip_code(src)
    code = re.sub(r'"(\\.|[^"\\])*"', '""', code)
    # remove initializers: take declarators at top level separated by commas
    depth = 0; out = ''; skip = False
    for ch in code:
        if ch in '({[<': depth += 1
        elif ch in ')}]>': depth -= 1
        if depth == 0 and ch == '=': skip = True; continue
        if depth == 0 and ch in ',;': skip = False; out += ch; continue
        if not skip: out += ch
    decls = out.rstrip().rstrip(';').split(',')
    names = []
    for k, d in enumerate(decls):
        d = d.strip()
        if not d: continue
        names.append(re.findall(r'\w+', d)[-1])
    return names


ALIAS = {
    'c3.b_2.b_3': 'social.WatchlistManager.SocialCallback', 'c3.b_2': 'social.WatchlistManager',
    'c3.a_2': 'social.WatchlistManager.SocialError', 'c3.c_2': 'social.WatchlistManager.DialogError',
    'broadcast.LocalBroadcaster': 'androidx.localbroadcastmanager.content.LocalBroadcastManager',
    'com.google.android.gcm.a_2': 'com.google.android.gcm.GCMRegistrar',
    'fragment.BaseFragment': 'app.fragment.BaseFragment', 'ui.BaseFragment': 'app.fragment.BaseFragment',
    'pages.BasePageFragment': 'app.fragment.BaseFragment',
    'watchlist.WatchlistManager': 'social.WatchlistManager', 'app.social.WatchlistManager': 'social.WatchlistManager',
    'login.LoginDataIntent': 'app.model4.PlainIntentE', 'session.SessionIntent': 'app.model4.PlainIntentE',
    'trading.TradeAccountIntent': 'app.model4.PlainIntentE', 'account.AccountIntent': 'app.model4.PlainIntentE',
    'app.activity.ActivityInterface': 'app.config.TaskCallback', 'core.ActivityInterface': 'app.config.TaskCallback',
    'notice.ImageNotice': 'app.model4.PlainIntentH', 'service.RequestCallback': 'app.core2.AbstractRequestCallback',
    'page.AccountInfoFragment': 'app.order.AccountInfoFragment',
    'fragment.DetailedQuoteFragment': 'app.fragment.DetailedQuoteFragment', 'ui.DetailedQuoteFragment': 'app.fragment.DetailedQuoteFragment',
    'order.OrderQuoteFragment': 'app.order.DetailedQuoteFragment', 'order.DetailedQuoteFragment': 'app.order.DetailedQuoteFragment',
    'net.HttpClient': 'app.net.HttpClient', 'stock.HttpClient': 'app.stock.HttpClient',
    'fragment.RefreshableFragment': 'app.fragment.MarketOverviewFragment', 'fragment.RefreshFragment': 'app.fragment.MarketOverviewFragment',
    'app.fragment.RefreshableFragment': 'app.fragment.MarketOverviewFragment',
}
ALIAS_SIMPLE = {'LocalBroadcaster': 'LocalBroadcastManager', 'RefreshableFragment.RefreshListener': 'MarketOverviewFragment.OnCloseListener',
                'RefreshFragment.RefreshListener': 'MarketOverviewFragment.OnCloseListener',
                'ImageNotice': 'PlainIntentH', 'ActivityInterface': 'TaskCallback', 'OrderQuoteFragment': 'DetailedQuoteFragment',
                'LoginDataIntent': 'PlainIntentE', 'SessionIntent': 'PlainIntentE', 'TradeAccountIntent': 'PlainIntentE',
                'AccountIntent': 'PlainIntentE', 'BasePageFragment': 'BaseFragment', 'RequestCallback': 'AbstractRequestCallback'}


def alias_text(text):
    for a, b in ALIAS_SIMPLE.items():
        text = re.sub(r'(?<![\w.])' + re.escape(a) + r'\b', b, text)
    for a, b in ALIAS.items():
        text = re.sub(r'(?<![\w.])' + re.escape(a) + r'\b', b, text)
    return text


def parse(path):
    text = alias_text(open(path).read())
    members, cls_open, cls_close = scan(text)
    pre = text[:cls_open + 1]
    imports = re.findall(r'^import\s+(static\s+)?([\w.]+(?:\.\*)?)\s*;', pre, re.M)
    out = []
    for s, e in members:
        src = text[s:e]
        if not strip_code(src).strip():
            continue
        kind, name = classify(src)
        names = field_names(src) if kind == 'field' else [name]
        if kind == 'field': name = names[0]
        out.append({'src': src, 'kind': kind, 'name': name, 'names': names})
    return {'text': text, 'pre': pre, 'imports': [(bool(a), b) for a, b in imports],
            'members': out, 'tail': text[cls_close:], 'header': pre[pre.rfind('public class'):]}


def main():
    args = sys.argv[1:]
    dry = '--dry' in args
    if '--with' in args:
        WITH.extend(SRC + '/' + f for f in args[args.index('--with') + 1].split(','))
    global PREFER_BASE
    PREFER_BASE = '--why-reduced' in args
    if '--why-reduced' in args:
        args[args.index('--why-reduced')] = '--why'
    if '--why' in args:
        WHY.update(args[args.index('--why') + 1].split(','))
    if '--keep-out' in args:
        KEEP_OUT.update(args[args.index('--keep-out') + 1].split(','))
    pieces = {}
    for k in ORDER:
        p = '%s/%s.%d.java' % (DIR, CLASS, k)
        if os.path.exists(p):
            pieces[k] = parse(p)
    base = parse('%s/%s.java' % (DIR, CLASS))
    # candidate members: (piece, member)
    cand = []
    seen_fields = set(); seen = set()
    base_keys = {}
    for m in base['members']:
        cand.append((0, m)); seen.update(m['names'])
        if m['kind'] == 'field': seen_fields.update(m['names'])
        else: base_keys[(m['kind'], m['name'])] = len(cand) - 1
    for k in ORDER:
        if k not in pieces: continue
        for m in pieces[k]['members']:
            key = m['name']
            if m['kind'] == 'field':
                if any(nm in DROP for nm in m['names']):
                    continue
                want = [FIELD_PIECE.get(nm) for nm in m['names'] if nm in FIELD_PIECE]
                if want and want[0] is not None and want[0] != k:
                    continue
                if any(nm in seen_fields for nm in m['names']):
                    continue
                seen_fields.update(m['names'])
            else:
                if m['kind'] == 'class' and m['name'] in DROP: continue
                if (m['kind'], key) in seen: continue
                seen.add((m['kind'], key))
                if (m['kind'], key) in base_keys:
                    # MainActivity.java holds a reduced copy (what the build can hold); the full
                    # member in the piece replaces it once it compiles.
                    cand.append((k, dict(m, alt=base_keys[(m['kind'], key)])))
                    continue
            if m['name'] in KEEP_OUT: continue
            cand.append((k, m))
    # imports: simple name -> fq, by priority; members of pieces whose import differs get fq names
    chosen = {}
    base_imps = [i for s, i in base['imports'] if not s]
    for fq in base_imps:
        chosen.setdefault(fq.split('.')[-1], fq)
    for k in ORDER:
        if k not in pieces: continue
        for s, fq in pieces[k]['imports']:
            if s or fq.endswith('*'): continue
            chosen.setdefault(fq.split('.')[-1], fq)
    statics = sorted({fq for k in pieces for s, fq in pieces[k]['imports'] if s} | {fq for s, fq in base['imports'] if s})
    stars = sorted({fq for k in pieces for s, fq in pieces[k]['imports'] if fq.endswith('*') and not s})
    items = []
    for k, m in cand:
        src = m['src']
        imps = base['imports'] if k == 0 else pieces[k]['imports']
        for s, fq in imps:
            if s or fq.endswith('*'): continue
            simple = fq.split('.')[-1]
            if chosen.get(simple) != fq:
                src = re.sub(r'(?<![\w.])' + simple + r'\b', fq, src)
        for a, b in REWRITES:
            src = re.sub(a, b, src)
        items.append({'piece': k, 'm': m, 'src': src, 'on': True})
    for it in items:
        if 'alt' in it['m']:
            if PREFER_BASE:
                it['on'] = False
            else:
                items[it['m']['alt']]['on'] = False
    dropped_imports = set()
    header_ifaces = None
    hdr = base['header']
    # header: take MA.9's
    hdr9 = pieces[9]['header'] if 9 in pieces else hdr
    ifaces = [x.strip() for x in re.search(r'implements(.*)\{', hdr9, re.S).group(1).split(',')]
    ifaces = [i for i in ifaces if i]
    drop_ifaces = set()
    out_path = '%s/%s.java' % (DIR, CLASS)
    for rnd in range(60):
        lines = ['package com.valletro.mwinner;', '']
        imp_line = {}
        for simple, fq in sorted(chosen.items(), key=lambda x: x[1]):
            if fq in dropped_imports: continue
            imp_line[len(lines) + 1] = ('imp', fq)
            lines.append('import %s;' % fq)
        for fq in stars:
            if fq in dropped_imports: continue
            imp_line[len(lines) + 1] = ('imp', fq)
            lines.append('import %s;' % fq)
        for fq in statics:
            if fq in dropped_imports: continue
            imp_line[len(lines) + 1] = ('imp', fq)
            lines.append('import static %s;' % fq)
        lines.append('')
        ii = [i for i in ifaces if i not in drop_ifaces]
        hline = len(lines) + 1
        lines.append('public class MainActivity extends BaseActivity' + (' implements ' + ', '.join(ii) if ii else '') + ' {')
        owner = {}
        for idx, it in enumerate(items):
            if not it['on']: continue
            start = len(lines) + 1
            body = it['src'].split('\n')
            if body and not body[0].strip(): body = body[1:]
            lines.extend(body)
            for l in range(start, start + len(body)): owner[l] = idx
        lines.append('}')
        open(out_path, 'w').write('\n'.join(lines) + '\n')
        # trycompile first: target/classes may hold classes of older sources
        cp = ROOT + '/target/trycompile:' + open(ROOT + '/target/cp.txt').read().strip() + ':' + ROOT + '/target/classes'
        os.makedirs(ROOT + '/target/move_members', exist_ok=True)
        r = subprocess.run(['javac', '-J-Xmx3g', '-proc:none', '-nowarn', '-encoding', 'UTF-8', '-Xmaxerrs', '100000',
                            '-d', ROOT + '/target/move_members', '-cp', cp, out_path,
                            ROOT + '/target/generated-sources/aapt/com/valletro/cms/R.java'] + WITH, capture_output=True, text=True)
        out = r.stdout + r.stderr
        errs = re.findall(r'^' + re.escape(out_path) + r':(\d+): error: (.*)$', out, re.M)
        other = [l for l in re.findall(r'^(/?[^\s:]+\.java):(\d+): error', out, re.M) if not l[0].endswith('mwinner/MainActivity.java') and l[0] not in WITH]
        if not errs and not other and (r.returncode == 0 or WITH):
            break
        if not errs:
            print(out[:3000]); sys.exit(1)
        if WHY and rnd == 0:
            for ln, msg in errs:
                it = items[owner[int(ln)]] if int(ln) in owner else None
                if it and it['m']['name'].split('(')[0] in WHY:
                    print('WHY', it['m']['name'], ln, msg, '|', lines[int(ln) - 1].strip()[:160])
            sys.exit(0)
        changed = False
        for ln, msg in errs:
            ln = int(ln)
            if ln in imp_line:
                dropped_imports.add(imp_line[ln][1]); changed = True
            elif ln == hline:
                mm = re.search(r'does not override abstract method .* in (\S+)', msg)
                for i in ii:
                    if mm and (i == mm.group(1) or i.endswith('.' + mm.group(1)) or mm.group(1).endswith(i.split('.')[-1])):
                        drop_ifaces.add(i); changed = True
                if not mm:
                    # unknown interface symbol
                    for i in ii:
                        if i.split('.')[-1] in out.split(out_path + ':%d' % ln)[1][:400]:
                            drop_ifaces.add(i); changed = True; break
            elif ln in owner:
                if items[owner[ln]]['on']:
                    if items[owner[ln]]['piece'] == 0 and not any(it.get('m', {}).get('alt') == owner[ln] for it in items):
                        # a member MainActivity.java already holds stops compiling: the sources
                        # around it changed; say so instead of dropping it
                        print('MainActivity.java member no longer compiles:', items[owner[ln]]['m']['name'], '|', msg, '|',
                              lines[ln - 1].strip()[:120])
                        sys.exit(1)
                    items[owner[ln]]['on'] = False; changed = True
                    items[owner[ln]]['why'] = 'round %d: %s | %s' % (rnd, msg, lines[ln - 1].strip()[:120])
                    if 'alt' in items[owner[ln]]['m']:
                        items[items[owner[ln]]['m']['alt']]['on'] = True
        # unused-import errors don't exist; if an interface-method member got dropped, header errors follow
        print('round', rnd, 'errors', len(errs), 'members on', sum(1 for it in items if it['on']), file=sys.stderr)
        if not changed:
            print(out[:3000]); sys.exit(1)
    on = [it for it in items if it['on']]
    for it in items:
        if not it['on'] and 'why' in it:
            print('OUT', it['piece'], it['m']['name'], it['why'])
    print('IN:', len(on), 'members;', 'interfaces:', [i for i in ifaces if i not in drop_ifaces])
    for it in on:
        print('  ', it['piece'], it['m']['kind'], it['m']['name'])
    prune_imports(out_path)
    if dry:
        return
    # remove moved members from pieces; fields: every declaration of the moved names
    moved_fields = {n for it in on if it['m']['kind'] == 'field' for n in it['m']['names']}
    moved_other = {(it['m']['kind'], it['m']['name']) for it in on if it['m']['kind'] != 'field' and it['piece'] != 0}
    RENAMED = {'settingsIntent': 'launchIntent', 'alertRegReceiver': 'alertReceiver', 'hideRunnable2': 'hideRunnable',
               'delayedRunnable': 'hideRunnable', 'changePasswordDialog': 'adManager'}
    DROP_RENAMED.update(n for n, t in RENAMED.items() if t in moved_fields)
    DROP_RENAMED.update({'activityHelper', 'dataItems', 'pendingTab', 'dataManager', 'layoutHelper'})
    for k, p in pieces.items():
        text = p['text']
        remaining = 0
        for m in p['members']:
            gone = False
            if m['kind'] == 'field' and (set(m['names']) & (moved_fields | DROP_RENAMED)):
                gone = set(m['names']) <= (moved_fields | DROP_RENAMED)
            elif (m['kind'], m['name']) in moved_other:
                gone = True
            elif m['kind'] == 'class' and m['name'] in DROP and ('class', m['name'].replace('Reg', 'Reg')) in moved_other:
                gone = True
            if gone:
                text = text.replace(m['src'], '', 1)
            else:
                remaining += 1
        path = '%s/%s.%d.java' % (DIR, CLASS, k)
        if remaining == 0:
            os.remove(path); print('deleted piece', k)
        else:
            open(path, 'w').write(text)


def prune_imports(path):
    """Drops the imports whose simple name the class body no longer uses."""
    s = open(path).read()
    i = s.index('\npublic class ')
    out = []
    for l in s[:i].split('\n'):
        m = re.match(r'import (static )?([\w.]+)\.(\w+|\*);', l)
        if m and m.group(3) != '*' and not re.search(r'\b' + m.group(3) + r'\b', s[i:]):
            continue
        out.append(l)
    open(path, 'w').write('\n'.join(out) + s[i:])


DROP_RENAMED = set()
WHY = set()
WITH = []
PREFER_BASE = False
if __name__ == '__main__':
    main()
