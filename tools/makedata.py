#!/usr/bin/env python3
"""Writes every data file the game reads into src/main/resources (stdlib only). Layouts follow the
loaders in GameCanvas and SpriteSheet.load; run: python3 tools/makedata.py"""
import base64, os, re, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
FILES = {}
pk = struct.pack

def put(name, data):
    FILES[name] = data

def pref(b):  # length prefix of loadResource / loadImage
    return pk('<I', len(b)) + b

# == indexed PNG, PLTE at byte 33
def chunk(t, d):
    return pk('>I', len(d)) + t + d + pk('>I', zlib.crc32(t + d) & 0xffffffff)

def ihdr(w, h):
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', pk('>IIBBBBB', w, h, 8, 3, 0, 0, 0))

def plte(pal):
    return chunk(b'PLTE', b''.join(pk('>I', c)[1:] for c in pal))

IEND = chunk(b'IEND', b'')
# 5x7 glyphs '!'..'~' from the X11 misc-fixed 5x7 font (public domain); 7 rows, bit 4 = left
FONT = base64.b64decode(
    'BAQEBAAEAAoKCgAAAAAACh8KHwoAAA4UDgUOABASBAgSAgAACBQIFAoABAQEAAAAAAQICAgIBAAIBAQEBAgAAAoEDgQKAAAEBB8E'
    'BAAAAAAABgQIAAAAHgAAAAAAAAAMDAAAAgQIEAAABAoKCgoEAAQMBAQEDgAMEgIECB4AHgIMAhIMAAQMFB4EBAAeEBwCEgwADBAc'
    'EhIMAB4CBAQICAAMEgwSEgwADBISDgIMAAAMDAAMDAAADAwADAgQAAIECAQCAAAAHgAeAAAACAQCBAgABAoCBAAEAAwSFhYQDAAM'
    'EhIeEhIAHBIcEhIcAAwSEBASDAAcEhISEhwAHhAcEBAeAB4QHBAQEAAMEhAWEg4AEhIeEhISAA4EBAQEDgACAgICEgwAEhQYGBQS'
    'ABAQEBAQHgASHh4SEhIAEhoaFhYSAAwSEhISDAAcEhIcEBAADBISEhoMAhwSEhwUEgAMEggEEgwADgQEBAQEABISEhISDAASEhIS'
    'DAwAEhISHh4SABISDAwSEgAKCgoEBAQAHgIECBAeAA4ICAgIDgAAEAgEAgAADgICAgIOAAQKAAAAAAAAAAAAAB4ACAQAAAAAAAAA'
    'DhIWCgAQEBwSEhwAAAAMEBAMAAICDhISDgAAAAwWGAwABAoIHAgIAAAADhIMEA4QEBwSEhIABAAMBAQOAAIAAgICCgQQEBQYFBIA'
    'DAQEBAQOAAAAFB4SEgAAABwSEhIAAAAMEhIMAAAAHBISHBAAAA4SEg4CAAAcEhAQAAAADhgGHAAICBwICAYAAAASEhIOAAAACgoK'
    'BAAAABISHh4AAAASDAwSAAAAEhIKBAgAAB4ECB4AAgQMBAQCAAQEBAQEBAAIBAYEBAgAChQAAAAAAA==')

class Img:
    """Grid of palette indices; index 0 is transparent unless trns=False."""

    def __init__(s, w, h):
        s.w, s.h, s.p = w, h, [[0] * w for _ in range(h)]

    def rect(s, x, y, w, h, c):
        for j in range(max(y, 0), min(y + h, s.h)):
            s.p[j][max(x, 0):min(x + w, s.w)] = [c] * (min(x + w, s.w) - max(x, 0))
        return s

    def box(s, x, y, w, h, fill, edge):
        return s.rect(x, y, w, h, edge).rect(x + 1, y + 1, w - 2, h - 2, fill)

    def dots(s, x, y, rows, c):  # '#' = pixel
        for j, r in enumerate(rows.split('/')):
            for i, ch in enumerate(r):
                if ch == '#':
                    s.p[y + j][x + i] = c
        return s

    def text(s, x, y, t, c, k=1):
        for ch in t:
            g = FONT[(ord(ch) - 33) * 7:][:7] if ch != ' ' else bytes(7)
            for j in range(7):
                for i in range(5):
                    if g[j] >> 4 - i & 1:
                        s.rect(x + i * k, y + j * k, k, k, c)
            x += 5 * k
        return s

    def ctext(s, y, t, c, k=2):
        return s.text((s.w - 5 * k * len(t) + k) // 2, y, t, c, k)

    def idat(s):
        return chunk(b'IDAT', zlib.compress(b''.join(b'\0' + bytes(r) for r in s.p), 9))

    def png(s, pal, trns=True):
        return ihdr(s.w, s.h) + plte(pal) + (chunk(b'tRNS', b'\0') if trns else b'') + s.idat() + IEND

def icont(img, pals, trns=True):
    """loadImage container: palette 0 inside the PNG, palettes 1.. as whole PLTE chunks."""
    p = img.png(pals[0], trns)
    s = len(plte(pals[0])) if len(pals) > 1 else 0
    return bytes([len(pals)]) + pk('<IH', len(p), s) + p + b''.join(plte(q) for q in pals[1:])

# == font: 94 glyphs, outlined
fimg, frec = Img(112, 54), b''
for n in range(94):
    x, y = n % 16 * 7, n // 16 * 9
    g = Img(7, 9).text(1, 1, chr(33 + n), 1)
    for j in range(9):
        for i in range(7):
            near = any(g.p[b][a] == 1 for b in range(max(j - 1, 0), min(j + 2, 9)) for a in range(max(i - 1, 0), min(i + 2, 7)))
            fimg.p[y + j][x + i] = g.p[j][i] or (2 if near else 0)
    frec += pk('>HBBBBB', 33 + n, 6, 9, x, y, 7)  # width 6 + spacing -1 = advance 5; top 7
put('fn0.bin', bytes([9, 7, 5]) + pk('>h', 94) + frec)  # line height 9, baseline 7, space 5
# palettes: 0 normal, 1 selected row, 2 title, 3 locked level
put('fn0.png', icont(fimg, [[0, c, 0x0C1018] for c in (0xFFFFFF, 0xFFE040, 0xFF9A20, 0x9A9A9A)]))

# == texts: id|English|German
NAMES = ('Training|Training,Old Mine|Alte Mine,Practice Hill|Uebungshuegel,Outskirts|Stadtrand,Long Bridge|'
         'Lange Bruecke,Rooftops|Daecher,Storm Coast|Sturmkueste,Fortress Gate|Festungstor,Night Walls|'
         'Nachtmauern,Canyon|Schlucht,Highlands|Hochland,Ruins|Ruinen,Last Road|Letzte Strasse,The Boss|Der Boss')
TEXT = '''0|Goal: reach the door at the end of each level.|Ziel: Erreiche die Tuer am Ende jedes Levels.
1|Walk left with {3} and right with {4}.|Gehe mit {3} nach links und mit {4} nach rechts.
2|Jump with {1}, duck with {2}.|Springe mit {1}, ducke dich mit {2}.
3|Fire with {5}; hold it to charge.|Feuer mit {5}; halten laedt auf.
4|The three small bars show your charge.|Die drei kleinen Balken zeigen die Ladung.
5|The long bar is your health.|Der lange Balken ist deine Energie.
6|Pick up items to refill health and charge.|Sammle Gegenstaende fuer Energie und Ladung.
7|A flag is a checkpoint.|Eine Fahne ist ein Kontrollpunkt.
8|The top marker shows how far you are.|Die Marke oben zeigt, wie weit du bist.
9|Special moves: {8} and {9}.|Spezialbewegungen: {8} und {9}.
10|{7} changes the weapon.|{7} wechselt die Waffe.
11|Press {6} at any time to read these hints.|Druecke jederzeit {6} fuer diese Tipps.
12|The left soft key pauses the game.|Die linke Softtaste haelt das Spiel an.
13|A boss needs many hits.|Ein Boss braucht viele Treffer.
14|In a storm, lightning can hide enemies.|Im Sturm koennen Blitze Gegner verbergen.
15|Falling stars at night do no harm.|Sternschnuppen in der Nacht sind harmlos.
16|Finish a level to see your rating.|Beende ein Level, um deine Bewertung zu sehen.
17|Finish the game to unlock hard mode.|Beende das Spiel fuer den schweren Modus.
18|In hard mode enemies take more hits.|Im schweren Modus halten Gegner mehr aus.
19|Good luck!|Viel Glueck!
20|Enemies turn around at the end of their path.|Gegner kehren am Ende ihres Weges um.
21|{5}: next page. Right soft key: close.|{5}: naechste Seite. Rechte Softtaste: schliessen.
22|Open the web page? The game will close.|Webseite oeffnen? Das Spiel wird beendet.
23|Open|Oeffnen
24|Back|Zurueck
25|Congratulations! You have finished every level.|Glueckwunsch! Du hast alle Level geschafft.
26|Hard mode is now open in level select.|Der schwere Modus ist jetzt frei.
27|Yes|Ja
28|No|Nein
29|On|An
30|Off|Aus
31|Continue|Weiterspielen
32|Options|Optionen
33|Exit|Beenden
34|Language|Sprache
35|Select|Auswahl
36|New game|Neues Spiel
37|Start a new game? Saved progress is lost.|Neues Spiel? Der Spielstand geht verloren.
38|About|Info
39|High scores|Bestenliste
40|Exit the game?|Spiel beenden?
41|Pause|Pause
42|Restart level|Level neu starten
43|Main menu|Hauptmenue
44|Leave the level and go to the main menu?|Level verlassen und zum Hauptmenue gehen?
45|Restart this level from the beginning?|Dieses Level von vorn beginnen?
46|Resume|Fortsetzen
47|Select level|Level waehlen
48|Select level|Levelwahl
49|How to play|Anleitung
50|Sound: on|Effekte: an
51|Sound: off|Effekte: aus
52|Music: on|Musik: an
53|Music: off|Musik: aus
54|Level|Level
55|Score|Punkte
56|Help|Hilfe
71|A platform game for MIDP 2.0 phones.|Ein Jump-and-Run fuer MIDP-2.0-Handys.
72|THE GAME|DAS SPIEL
73|Version {0}|Version {0}
74|Placeholder art and sound.|Platzhalter-Grafik und -Ton.
75|Normal|Normal
76|Hard|Schwer
77|Locked|Gesperrt
78|Completed|Geschafft
79|New record!|Neuer Rekord!
80||
81|GAME OVER|SPIEL VORBEI
82|Left soft key: try again from the last flag.|Linke Softtaste: ab der letzten Fahne neu.
83|Yes|Ja
84|No|Nein
85|Paused. Press any key.|Pause. Beliebige Taste druecken.
86|Level complete!|Level geschafft!
87|Results|Ergebnis
88|Speed|Tempo
89|Skill|Geschick
90|Items|Fundstuecke
91|Retries|Versuche
92|Score|Punkte
93|Back|Zurueck
94|OK|OK
95|Chapter|Kapitel
96|Zone: Open land|Zone: Offenes Land
97|Zone: Training|Zone: Training
98|Zone: Underground|Zone: Untergrund
99|Zone: Coast|Zone: Kueste
100|Zone: Fortress|Zone: Festung
115|Loading...|Lade...
116|Get ready!|Mach dich bereit!
159|Continue|Weiterspielen
160|Item collected!|Gegenstand gefunden!
161|The boss is coming!|Der Boss kommt!
162|The door is open!|Die Tuer ist offen!'''
T = {}
for line in TEXT.split('\n'):
    i, en, de = line.split('|')
    # {k}: escape 0xFFFF + k; GameCanvas.getKeyChar gives 1..9 -> "2 8 4 6 5 0 * 7 9", 0 -> MIDlet-Version
    T[int(i)] = [re.sub(r'\{(\d)\}', lambda m: '\uffff' + chr(int(m.group(1))), t) for t in (en, de)]
for n, nm in enumerate(NAMES.split(',')):
    en, de = nm.split('|')
    T[57 + n] = ['%d %s' % (n + 1, en), '%d %s' % (n + 1, de)]  # level select rows
    T[101 + n] = ['Level %d: %s' % (n + 1, en), 'Level %d: %s' % (n + 1, de)]  # loading screen
    T[117 + 3 * n] = [en + ': walk right to the door.', de + ': geh nach rechts zur Tuer.']
    T[118 + 3 * n] = [en + ': the flag keeps your progress.', de + ': die Fahne sichert den Fortschritt.']
    T[119 + 3 * n] = [en + ' cleared. On to the next level!', de + ' geschafft. Weiter zum naechsten Level!']
assert sorted(T) == list(range(163))

def utf(s):  # DataOutput.writeUTF (modified UTF-8)
    b = bytearray()
    for c in map(ord, s):
        b += bytes([c]) if 0 < c < 0x80 else bytes([0xC0 | c >> 6, 0x80 | c & 63]) if c < 0x800 else \
            bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63])
    return pk('>H', len(b)) + bytes(b)

for L in range(2):  # 17 offsets, block k at 2k+2+off: blocks 1-16 share the empty block at 34
    put('PACK%d' % L, pk('>17h', 36, *range(30, -1, -2)) + bytes(4) + pk('>hh', 0, 163)
        + b''.join(utf(T[i][L]) for i in range(163)))
put('I', b'\2' + utf('English') + b'\0' + utf('Deutsch') + b'\1')

# == gmg2: intro, outro, menu rows 4-6
URL = 'http://localhost/'
g = b'\0' + utf('') + bytes(6) + pk('>i', 0) + bytes([2, 4, 3])  # header; 2 languages, 4 images, 3 captioned
for nm, lab, en, de in (('pr0.png', URL, 'Presented by Example Games. More at ' + URL,
                         'Praesentiert von Example Games. Mehr unter ' + URL),
                        ('pr1.png', '', 'News: a new level pack is coming soon.', 'Neu: bald kommt ein neues Levelpaket.'),
                        ('pr2.png', URL, 'Thanks for playing! More games at ' + URL,
                         'Danke fuers Spielen! Mehr Spiele unter ' + URL)):
    g += utf(nm) + utf(lab) + utf(en) + utf(de)
g += b'\1' + utf('pr3.png')  # one uncaptioned image
g += b'\1' + utf(URL) + utf('More games') + utf('Mehr Spiele')  # row 4: link
g += b'\1' + utf('') + b'\1' + utf('News') + utf('Neuigkeiten')  # row 5: shows image 1
g += b'\1' + utf('') + b'\3' + utf('Credits') + utf('Mitwirkende')  # row 6: shows image 3
put('gmg2', g + bytes([2, 3, 0, 1, 0, 1, 1, 1, 2, 1, 1]))  # intro: 3 (2 s), 0 (">>" skips); outro: 2

def card(w, h, bg, fg, edge, *lines):  # palette entry 0 = background colour the code reads
    im = Img(w, h).box(2, 2, w - 4, h - 4, 0, 2)
    for n, t in enumerate(lines):
        im.ctext((h - 18 * len(lines) + 4) // 2 + 18 * n, t, 1)
    return im.png([bg, fg, edge], False)

for nm, bg, fg, edge, t in (('spl0', 0x101820, 0xF0F0F0, 0x3060A0, 'STUDIO'), ('spl1', 0x204060, 0xFFE040, 0xFFFFFF, 'THE GAME'),
                            ('pr0', 0x302050, 0xFFFFFF, 0xA080FF, 'EXAMPLE/GAMES'), ('pr1', 0x203020, 0xC0FFC0, 0x60C060, 'NEWS'),
                            ('pr2', 0x402010, 0xFFE0A0, 0xFF9A20, 'THANKS'), ('pr3', 0x101010, 0xFFFFFF, 0x808080, 'STUDIO')):
    put(nm + '.png', card(120 if nm[0] == 's' else 112, 48 if nm[0] == 's' else 56, bg, fg, edge, *t.split('/')))
for L, t in enumerate(('THE GAME', 'DAS SPIEL')):  # banner above the menu title (y < 36)
    put('logo%d.png' % L, Img(128, 32).box(0, 0, 128, 32, 1, 2).ctext(9, t, 3).png([0, 0x203A60, 0x6090D0, 0xFFE040]))
# lock.png: 6x6 padlock for level select; the rest: 12x12 soft-key icons
for nm, col, rows, x in (('lock', 0xC0C0C0, ' ## /#  #/####/####/####', 1),
                         ('check', 0x30D040, '       #/      ##/#    ## /##  ##/ ####/  ##', 2),
                         ('back', 0xE0E0E0, '  #/ ##/########/ ##/  #', 2),
                         ('pause', 0xE0E0E0, '## ##/## ##/## ##/## ##/## ##/## ##/## ##', 3),
                         ('cancel', 0xFF4040, '#     #/ #   #/  # #/   #/  # #/ #   #/#     #', 2),
                         ('play', 0x30D040, '#/##/###/####/###/##/#', 4)):
    sz = 6 if nm == 'lock' else 12
    im = Img(sz, sz) if sz == 6 else Img(sz, sz).box(0, 0, sz, sz, 1, 3)
    put(nm + '.png', im.dots(x, (sz - rows.count('/')) // 2, rows, 2).png([0, 0x182838, col, 0x80A0C0]))

# == sprite images and sheets
SHEETS = {}

class Sheet:
    def __init__(s, n):
        s.f, s.q = [], []
        SHEETS[n] = s

    def fr(s, x, y, w, h, ox, oy):
        s.f.append((x, y, w, h, ox, oy))
        return len(s.f) - 1

    def bin(s):
        return bytes([len(s.f)]) + b''.join(pk('<4H2h', *f) for f in s.f) + bytes([len(s.q)]) + \
            b''.join(bytes([len(q)] + q) for q in s.q)

def strip(sheet, n, w, h, ox, oy, anim=1, y=0):
    # n frames side by side; sequences 0..31 all exist, sequence q shows frames q % n ..
    s = Sheet(sheet)
    for i in range(n):
        s.fr(i * w, y, w, h, ox, oy)
    s.q = [[(q + a) % n for a in range(anim)] for q in range(32)]
    return s

def img(iid, im, pals, trns=True):  # file i<id+1>
    put('i%d' % (iid + 1), pref(icont(im, pals, trns)))

def figure(im, x, leg, body=2, lh=6):  # 16x24 character facing right, feet at the bottom
    im.box(x + 4, 0, 8, 8, 3, 1).rect(x + 9, 3, 2, 2, 4).box(x + 3, 8, 10, 10, body, 1)
    im.rect(x + 4 + leg, 18, 3, lh, 1).rect(x + 9 - leg, 18, 3, lh, 1)

HERO = [0, 0x0A1430, 0x2F6BFF, 0xF0C090, 0xFFFFFF, 0x203A60, 0xE03030]
im = Img(80, 24)  # image 0, sheet 0: player; frames stand, run a, run b, jump, hurt
for f, (leg, body, lh) in enumerate(((0, 2, 6), (2, 2, 6), (-1, 2, 6), (1, 2, 3), (0, 6, 6))):
    figure(im, f * 16, leg, body, lh)
img(0, im, [HERO])
strip(0, 5, 16, 24, -8, -24).q = [[[0], [1, 2], [3], [4]][q] if q < 4 else [0] for q in range(32)]
# image 1, sheet 1 (static decorations): 0 bush, 1 sign, 2 tree, 3 rock, 4 flower
im = Img(64, 32).box(0, 22, 16, 10, 2, 1).box(16, 18, 10, 8, 4, 1).rect(20, 26, 2, 6, 4).box(26, 0, 16, 20, 2, 1)
im.rect(32, 20, 4, 12, 4).box(42, 24, 12, 8, 5, 1).rect(56, 28, 1, 4, 2).box(54, 24, 5, 4, 6, 1)
img(1, im, [[0, 0x103010, 0x30A040, 0, 0x805830, 0x909090, 0xFF60A0]])
s = Sheet(1)
for r in ((0, 22, 16, 10), (16, 18, 10, 14), (26, 0, 16, 32), (42, 24, 12, 8), (54, 24, 5, 8)):
    s.fr(*r, -(r[2] // 2), -r[3])
s.q = [[q % 5] for q in range(32)]
# image 5, sheet 3 (forced in every level): shot, spark, flash; sheet 16: clear pixel (camera)
img(5, Img(32, 8).rect(0, 2, 6, 3, 1).rect(1, 3, 4, 1, 2).box(8, 1, 6, 6, 2, 1).box(16, 0, 8, 8, 3, 2),
    [[0, 0xFFD020, 0xFFFFFF, 0xFF8000]])
s = Sheet(3)
for r in ((0, 2, 6, 3), (8, 1, 6, 6), (16, 0, 8, 8)):
    s.fr(*r, -(r[2] // 2), -(r[3] // 2))
s.q = [[q % 3] for q in range(32)]
strip(16, 1, 1, 1, 0, 0, y=7).f[0] = (31, 7, 1, 1, 0, 0)
im = Img(64, 16)  # image 8, sheet 6 (types 10, 11): explosion, 4 frames
for f in range(4):
    im.box(f * 16 + 6 - 2 * f, 6 - 2 * f, 4 + 4 * f, 4 + 4 * f, 2, 1)
img(8, im, [[0, 0xFF5000, 0xFFE060]])
strip(6, 4, 16, 16, -8, -8, 4)
im = Img(128, 16)  # image 9, sheet 9: enemies, kinds 0-3 x 2 frames; sequence q = kind q % 4
for f in range(8):
    im.box(f * 16 + 1, 3 + f % 2, 14, 13 - f % 2, 2 + f // 2, 1).rect(f * 16 + 4, 6, 3, 3, 6).rect(f * 16 + 9, 6, 3, 3, 6)
img(9, im, [[0, 0x200000, 0xE02020, 0xFF8C00, 0xA030D0, 0x20A0A0, 0xFFFFFF]])
strip(9, 8, 16, 16, -8, -16).q = [[q % 4 * 2, q % 4 * 2 + 1] for q in range(32)]
im = Img(80, 40)  # image 11, sheet 11: boss, 2 frames
for f in (0, 1):
    im.box(f * 40 + 2, 2 + f, 36, 38 - f, 2, 1).rect(f * 40 + 8, 10, 8, 6, 3).rect(f * 40 + 24, 10, 8, 6, 3)
    im.rect(f * 40 + 10, 26, 20, 4 + 2 * f, 1)
img(11, im, [[0, 0x180000, 0x800018, 0xFFE000]])
strip(11, 2, 40, 40, -20, -40, 2)
ITEMC = [0xFFD700, 0x30E030, 0x30E0E0, 0xF0F0F0, 0xFF70B0, 0xFF9020]
im = Img(72, 12)  # image 15, sheet 15: items, 6 variants (type 21, variant = param / 6)
for f in range(6):
    im.box(f * 12 + 1, 1, 10, 10, 2 + f, 1).rect(f * 12 + 3, 3, 2, 2, 8)
img(15, im, [[0, 0x202020] + ITEMC + [0xFFFFFF]])
strip(15, 6, 12, 12, -6, -12)
# image 16, sheet 14 (UI): 24/25 side arrows; 18/19 scroll arrows, drawn at (screenW/2, screenH)
im = Img(30, 8).dots(0, 0, '   #/  ##/ ###/####/ ###/  ##/   #', 1).dots(5, 0, '#/##/###/####/###/##/#', 1)
im.dots(10, 1, '   #/  ###/ #####/#######', 1).dots(17, 1, '#######/ #####/  ###/   #', 1).dots(22, 0, '### ###/#     #/#     #//#     #/#     #/### ###', 2)
img(16, im, [[0, 0xFFB020, 0xF7961C]])
s = Sheet(14)
for r in ((0, 0, 4, 7, -6, -8), (5, 0, 4, 7, 0, -8), (10, 1, 7, 4, -10, -7), (17, 1, 7, 4, 3, -7), (22, 0, 7, 7, -3, -3)):
    s.fr(*r)
s.q = [[{18: 2, 19: 3, 24: 0, 25: 1}.get(q, 4)] for q in range(32)]
# image 20, sheet 18 (HUD): 0 the 134x19 strip (holes where the code paints), 25 filler right of
# it, 19 top track, 16 marker, 21/22 facing, 15/23 icons, 11-14 combo, 1-10 item icons
im = Img(240, 42).box(0, 0, 134, 19, 1, 1).rect(0, 0, 134, 1, 2).rect(19, 2, 10, 8, 0)
for x in (30, 48, 67):
    im.rect(x, 13, 17, 3, 0)
im.box(134, 0, 16, 19, 1, 1).rect(134, 0, 16, 1, 2)
im.rect(0, 19, 240, 8, 3).rect(0, 22, 240, 2, 2).box(0, 27, 8, 8, 0, 4)
im.dots(8, 27, '    #/   ##/  ######/ #######/  ######/   ##/    #', 5)
im.dots(18, 27, '   #/   ##/######/#######/######/   ##/   #', 5)
im.dots(28, 27, '## ##/#####/#####/ ###/  #', 8).dots(35, 27, '  ##/ ##/####/  ##/ ##', 6)
for c in range(4):
    im.text(42 + 12 * c, 28, 'x%d' % (c + 1), 4)
for c in range(10):  # sequence k: icon of item variant (k - 1) % 6 (Sprite.itemIcon)
    im.box(90 + 14 * c, 27, 14, 14, 3, 2).box(92 + 14 * c, 29, 10, 10, 9 + c % 6, 4)
img(20, im, [[0, 0x10202A, 0x3A6A80, 0x041512, 0xFFFFFF, 0, 0x30E0E0, 0, 0xE04040] + ITEMC])
s = Sheet(18)
fs = {0: s.fr(0, 0, 134, 19, 0, 0), 25: s.fr(134, 0, 16, 19, 0, 0), 19: s.fr(0, 19, 240, 8, 0, 8),
      16: s.fr(0, 27, 8, 8, -4, 0), 21: s.fr(8, 27, 10, 8, 4, 5), 22: s.fr(18, 27, 10, 8, 4, 5),
      15: s.fr(28, 27, 7, 7, 87, 2), 23: s.fr(35, 27, 7, 7, 87, 10)}
for c in range(4):
    fs[11 + c] = s.fr(42 + 12 * c, 27, 12, 9, 101, 5)
for c in range(10):
    fs[1 + c] = s.fr(90 + 14 * c, 27, 14, 14, 116, 2)
blank = s.fr(2, 29, 1, 1, 0, 0)
s.q = [[fs.get(q, blank)] for q in range(32)]
# image 21: loaded with palettes 0-3 into Sprite.specialImages (a shield in 4 colours)
img(21, Img(16, 16).box(0, 0, 16, 16, 2, 1).box(4, 4, 8, 8, 1, 2), [[0, 0xFFFFFF, c] for c in (0x3060FF, 0x30C030, 0xE03030, 0xE0C020)])
# images 32-34, sheets 30-32: menu actors (backdrop, hero, brick column); anchored at the right
# screen edge, y 0 (Sprite.start), so the art hangs left of it
im = Img(240, 320)
for b in range(8):
    im.rect(0, b * 40, 240, 40, 1 + b)
img(32, im, [[0] + [0x0A1A3A + 0x060A0C * b for b in range(8)]], False)
im = Img(32, 48)
figure(im, 8, 1)
img(33, im.box(0, 24, 32, 24, 5, 1), [HERO])
im = Img(24, 320).rect(0, 0, 24, 320, 2)
for r in range(40):
    im.rect(0 if r % 2 else 12, r * 8, 1, 8, 1).rect(0, r * 8, 24, 1, 1)
img(34, im, [[0, 0x2A1A10, 0x704830]])
for n, w, h, ox, oy in ((30, 240, 320, -240, 0), (31, 32, 48, -64, 44), (32, 24, 320, -24, 0)):
    strip(n, 1, w, h, ox, oy)
img(39, Img(24, 12).box(1, 1, 10, 10, 2, 1).box(14, 2, 8, 8, 2, 1), [[0, 0x40FFFF, 0x0080C0]])
strip(34, 2, 12, 12, -6, -6, 2)  # image 39, sheet 34 (forced in every level): charge orb
im = Img(48, 48).box(4, 4, 40, 40, 0, 1).box(8, 8, 32, 32, 0, 2).rect(22, 0, 4, 14, 1).rect(22, 34, 4, 14, 1)
img(40, im.rect(0, 22, 14, 4, 1).rect(34, 22, 14, 4, 1), [[0, 0x00A040, 0x006020]])
strip(35, 1, 48, 48, -24, -24)  # image 40, sheet 35: target lock of the loading screen, centred
img(44, Img(134, 40).box(0, 0, 134, 40, 1, 2).box(57, 8, 20, 24, 3, 2), [[0, 0x300000, 0xC02020, 0]])
img(45, Img(134, 40).box(0, 0, 134, 40, 1, 2).box(55, 6, 24, 20, 3, 2).rect(64, 26, 6, 8, 3), [[0, 0x303030, 0xFFD700, 0xFFA000]])
strip(39, 1, 134, 40, 0, 0)  # game over emblem (menu 15)
strip(40, 1, 134, 40, 0, 0)  # ending emblem (menu 16)
for n in range(45):  # every other sheet: one 8x8 frame at the image's top left
    if n not in SHEETS:
        strip(n, 1, 8, 8, -4, -8)
body, offs = b'', []
for n in range(45):
    offs.append(182 + len(body))
    body += SHEETS[n].bin()
put('a.bin', pref(pk('<H45I', 45, *offs) + body))

# == tileset i48 (id 47): 9 tiles 8x8
TILES = ('0' * 64,  # 0 sky
         '2222222232323232444444444544445444444444445444444444454444444444',  # 1 grass
         '4444444445444454444444444454444444444544444444445444444544444444',  # 2 dirt
         '8888888889999998999999999999999909900990099009900000000000000000',  # 3 platform
         '7777777776666667766666677666666776666667766666677666666777777777',  # 4 stone
         '0000000000aaa0000aaaaaa0aaaaaaaa0aaaaaa0000000000000000000000000',  # 5 cloud
         '0000000000000000000bb00000bbbb000bbbbbb00bbbbbb0bbbbbbbbbbbbbbbb',  # 6 bush
         'dddddddddccccccddccccccddccccccddccccceddccccccddccccccddccccccd',  # 7 door
         '0000000000000000000000e000000000000000000e0000000000000000000000')  # 8 star
ATTR = [0, 32, 32, 64, 32, 0, 0, 0, 0]  # bits 5-7: 0 air, 1 solid, 2 platform (one-way)
TPAL = [[int(c, 16) for c in p.split()] for p in (  # day, desert, night, ice
    '78B8F0 0 40C040 208020 906030 704820 B0B0B0 606060 C09050 805830 FFFFFF 208030 402010 705030 FFFF80 0',
    'F0D090 0 D0B040 A08020 C08040 905828 C0A080 806040 B07040 704020 FFF0E0 809030 402010 705030 FFFF80 0',
    '101838 0 206030 104018 503820 302010 505868 303040 605030 403020 707890 103818 100808 504030 FFFFC0 0',
    'C0E0FF 0 F0F8FF A0C8E0 7090B0 506880 D0E8F0 8098B0 A0B8D0 708098 FFFFFF 80B0C0 304050 506070 FFFFFF 0')]
ts = b'\4' + pk('<H', len(plte(TPAL[0]))) + b''.join(map(plte, TPAL)) + ihdr(8, 8) + IEND + bytes([len(TILES)])
for t in TILES:
    tim = Img(8, 8)
    tim.p = [[int(c, 16) for c in t[r * 8:r * 8 + 8]] for r in range(8)]
    ts += pk('<H', len(tim.idat())) + tim.idat()
put('i48', pref(ts))

# == levels 0-13
W, H, G = 64, 40, 36  # 512 x 320 px, ground top at row 36 (y 288)

def ent(t, x, y, param=0, sheet=0, image=0, layer=0, tail=b''):
    return bytes([t]) + pk('<HH', x, y) + (b'' if 100 <= t <= 115 else bytes([param, sheet, image, layer])) + tail

def level(n):
    m = [[0] * W for _ in range(G)] + [[1] * W] + [[2] * W for _ in range(H - G - 1)]
    for c in range(3, W, 9):  # clouds (stars at night), bushes
        m[20 + c % 5][c:c + 2] = [8 if n == 8 else 5] * 2
        m[G - 1][c + 5] = 6
    plats = [(10 + n % 3, 34, 5), (16 + n % 3, 32, 4), (29 + n % 4, 34, 5), (46, 34, 6), (51, 32, 4)]
    for c, r, w in plats:
        m[r][c:c + w] = [3] * w
    for c, r in ((28 + n % 3, G - 1), (40 - n % 5, G - 1), (40 - n % 5, G - 2), (41 - n % 5, G - 1), (41 - n % 5, G - 2)):
        m[r][c] = 4  # a stone and a two-block step
    for c in (60, 61):
        m[G - 1][c] = m[G - 2][c] = 7  # the door
    hdr = [47, {6: 1, 8: 2}.get(n, 0), 1 + n % 3, 0, int(n == 8), {6: 2, 8: 2, 13: 2}.get(n, (0, 1, 3)[n % 3])] + [2 + n // 5] * 4
    # tileset id, weather (1 rain, 2 stars), level type, overlay, particle colour, palette, limits
    put('l%d.bin' % n, pref(bytes([10] + hdr + [1, W, H, 0, 0] + [v for r in m for v in r])))
    put('l%dcol.bin' % n, pref(bytes(ATTR)))
    y = G * 8
    e = [ent(0, 24, y, 0, 0, 0, 5, b'\0\0')]  # player
    e += [ent(2, 64 + 72 * i, y, (i + n) % 5, 1, 1, 1) for i in range(5)]  # scenery (static)
    for i, (c, r, w) in enumerate(plats[1::3]):  # items on the upper platforms
        e.append(ent(21, c * 8 + w * 4, r * 8, 6 * ((n + i) % 6), 15, 15, 3))
    e.append(ent(105, 240, y, tail=b'\0\0'))  # checkpoint
    for i in range(2 + (n > 4)):  # enemies
        e.append(ent(50, 160 + 120 * i, y, 0, 9, 9, 4, bytes([(n + i) % 4, 5, 4, 1, 0, i % 2])))
    if n == 13:  # boss: camera sprite, boss fight trigger, arena, kind-4 enemy (range 8, health 300)
        e += [ent(1, 400, y, 0, 16, 5, 0), ent(102, 380, y, tail=b'\0\0'), ent(104, 400, y, tail=b'\0\0'),
              ent(50, 430, y, 0, 11, 11, 4, bytes([4, 3, 6, 1, 0, 1, 8, 0]) + pk('<H', 300) + b'\4')]
    e.append(ent(110, 488, y, tail=b'\0\0'))  # exit
    # scripts (type 99): a text box said by the player (or boss) when its x is in [start, end]
    sc = [(0, 64, 117 + 3 * n, 1), (232, 250, 118 + 3 * n, 1), (440, 470, 119 + 3 * n, 1)]
    sc += [(330, 370, 161, 2)] if n == 13 else []
    sc = b''.join(b'c' + pk('<HH', a, y) + b'\0\0' + pk('<HH', a, b) + b'\0\1\0' + pk('<HHB', t, who, 1) for a, b, t, who in sc)
    put('lo%d.bin' % n, pref(b'\0\0' + bytes([len(e)]) + b''.join(e) + bytes([3 + (n == 13)]) + sc))

for n in range(14):
    level(n)

# == sounds a0-a16: format 0 MIDI
def midi(prog, notes, step):
    t = bytes([0, 0xC0, prog]) + b''.join(bytes([0, 0x90, k, 100, step, 0x80, k, 64]) for k in notes)
    t += b'\0\xff\x2f\0'
    return b'MThd' + pk('>IHHH', 6, 0, 1, 96) + b'MTrk' + pk('>I', len(t)) + t

for i in range(17):  # 1, 4, 6, 7 short effects; the rest music (a0 menu, a2 boss, a3.. levels)
    put('a%d' % i, midi(80 + i, [72 + i, 79 + i], 12) if i in (1, 4, 6, 7) else
        midi((0, 0, 30, 4, 11, 19)[i % 6], [(60, 62, 64, 65, 67, 69, 71, 72)[(i + j * (3 + i % 3)) % 8] for j in range(12)], 40))

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(FILES.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('%d files, %d bytes' % (len(FILES), sum(map(len, FILES.values()))))
