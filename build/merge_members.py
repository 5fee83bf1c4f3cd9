#!/usr/bin/env python3
"""Resolves merge conflicts in a class A.java and its pieces A.N.java (MainActivity, Util, ...) member by
member (a development aid beside move_members.py). During a conflicted `git merge`, run in the
checkout: python3 build/merge_members.py <conflicted A.java and A.N.java files>
A.java gets the union of both sides' members (ours first, then theirs' others) and of
their imports; a piece keeps the members that neither side moved out (a member only one side
edited takes that side's text, in A.java too). Then git add the files and run move_members.py.
"""
import subprocess, re, sys, os, importlib.util
spec=importlib.util.spec_from_file_location('mm',os.path.join(os.path.dirname(os.path.abspath(__file__)),'move_members.py')); mm=importlib.util.module_from_spec(spec); spec.loader.exec_module(mm)
ROOT=subprocess.run(['git','rev-parse','--show-toplevel'],capture_output=True,text=True).stdout.strip()
def show(stage,path):
    r=subprocess.run(['git','show',':%d:%s'%(stage,path)],cwd=ROOT,capture_output=True,text=True)
    return r.stdout if r.returncode==0 else None
def parse_text(text):
    members, cls_open, cls_close = mm.scan(text)
    out=[]
    for s,e in members:
        src=text[s:e]
        if not mm.strip_code(src).strip(): continue
        kind,name=mm.classify(src)
        names=mm.field_names(src) if kind=='field' else [name]
        out.append({'src':src,'kind':kind,'name':names[0] if kind=='field' else name,'names':names})
    return text[:cls_open+1], out, text[cls_close:]
def keys(m):
    return {('field',n) for n in m['names']} if m['kind']=='field' else {(m['kind'],m['name'])}
def norm(s): return re.sub(r'\s+',' ',s).strip()
for path in sys.argv[1:]:
    b,o,t=show(1,path),show(2,path),show(3,path)
    pb,mb,_=parse_text(b); po,mo,tail=parse_text(o); pt,mt,_=parse_text(t)
    base_src={k:m['src'] for m in mb for k in keys(m)}
    if not re.search(r'\.\d+\.java$', path):
        have=set(); res=[]
        tk={}
        for m in mt:
            for k in keys(m): tk[k]=m
        for m in mo:
            k=next(iter(keys(m)))
            src=m['src']
            # a member only theirs edited takes their text
            if k in tk and norm(src)==norm(base_src.get(k,'')) and norm(tk[k]['src'])!=norm(src):
                src=tk[k]['src']
            res.append(src); have|=keys(m)
        add=[m for m in mt if not (keys(m)&have)]
        for m in add: res.append(m['src']); have|=keys(m)
        # imports union
        imps_o=re.findall(r'^import .*;$',po,re.M); imps_t=re.findall(r'^import .*;$',pt,re.M)
        allimps=list(dict.fromkeys(imps_o+imps_t))
        head=po[:po.index('import')] + '\n'.join(allimps) + '\n' + po[po.rindex(';',0,po.index('public class'))+1:] if imps_o else po
        text=head+''.join(res)+tail
        print(path,'ours',len(mo),'added from theirs',len(add),[m['name'] for m in add][:80])
    else:
        tk={}
        for m in mt:
            for k in keys(m): tk[k]=m
        res=[]; dropped=[]
        for m in mo:
            ks=keys(m)
            if m['kind']=='field':
                # keep if every name still in theirs
                if all(k in tk for k in ks): res.append(m['src'])
                else: dropped.append(m['name'])
            else:
                k=next(iter(ks))
                if k in tk:
                    srct=tk[k]['src']
                    if norm(m['src'])==norm(base_src.get(k,'')) and norm(srct)!=norm(base_src.get(k,'')): res.append(srct)
                    else: res.append(m['src'])
                else: dropped.append(m['name'])
        text=po+''.join(res)+tail
        print(path,'kept',len(res),'dropped (moved by theirs)',dropped)
    open(ROOT+'/'+path,'w').write(text)
