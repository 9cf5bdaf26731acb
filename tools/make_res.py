#!/usr/bin/env python3
"""Build src/main/resources/res.pak for the J2ME side-scroller (placeholder art).

Pack entry: int32 id, int32 length, then the data. All numbers are big-endian,
except inside the WAV files, which RIFF defines as little-endian.
Usage: python3 tools/make_res.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res.pak')
pack = {}  # id -> bytes, written in insertion order

def add(rid, data):
    assert rid not in pack, rid
    pack[rid] = data if isinstance(data, bytes) else data.encode('ascii')

def shorts(*values):
    return struct.pack('>%dh' % len(values), *values)

# ---------------------------------------------------------------- strings
LANG_IDS = (36864, 37888, 38912, 39936, 40960, 41984)  # en, fr, de, it, pt, es
TEXT = {
    0: ('Select', 'Choisir', 'Waehlen', 'Seleziona', 'Selecionar', 'Elegir'),
    1: ('Back', 'Retour', 'Zurueck', 'Indietro', 'Voltar', 'Atras'),
    2: ('Play', 'Jouer', 'Spielen', 'Gioca', 'Jogar', 'Jugar'),
    3: ('Options', 'Options', 'Optionen', 'Opzioni', 'Opcoes', 'Opciones'),
    4: ('Help', 'Aide', 'Hilfe', 'Aiuto', 'Ajuda', 'Ayuda'),
    5: ('Exit', 'Quitter', 'Beenden', 'Esci', 'Sair', 'Salir'),
    6: ('Sound on', 'Son actif', 'Ton an', 'Audio si', 'Som ligado', 'Sonido si'),
    7: ('Sound off', 'Son coupe', 'Ton aus', 'Audio no', 'Som desligado', 'Sonido no'),
    8: ('Yes', 'Oui', 'Ja', 'Si', 'Sim', 'Si'),
    9: ('Language', 'Langue', 'Sprache', 'Lingua', 'Idioma', 'Idioma'),
    10: ('ADVENTURE', 'AVENTURE', 'ABENTEUER', 'AVVENTURA', 'AVENTURA', 'AVENTURA'),
    11: ('Continue', 'Continuer', 'Weiter', 'Continua', 'Continuar', 'Continuar'),
    12: ('Loading', 'Chargement', 'Laden', 'Caricamento', 'Carregando', 'Cargando'),
    13: ('Press any key', 'Appuyez sur une touche', 'Beliebige Taste druecken', 'Premi un tasto',
         'Prima uma tecla', 'Pulsa una tecla'),
    14: ('Sound', 'Son', 'Ton', 'Audio', 'Som', 'Sonido'),
    15: ('Quit game?', 'Quitter le jeu ?', 'Spiel beenden?', 'Uscire dal gioco?', 'Sair do jogo?',
         'Salir del juego?'),
    20: ('No', 'Non', 'Nein', 'No', 'Nao', 'No'),
    31: ('Select a level', 'Choisir un niveau', 'Level waehlen', 'Scegli un livello', 'Escolha um nivel',
         'Elige un nivel'),
    32: ('Level complete!~Well done.', 'Niveau termine !~Bravo.', 'Level geschafft!~Gut gemacht.',
         'Livello completato!~Ben fatto.', 'Nivel completo!~Muito bem.', 'Nivel completado!~Bien hecho.'),
    33: ('Left/Right: run~Up: jump~Fire: attack~Fire beside a block~starts a push, then~'
         'hold Left or Right.~Stand on blocks to~climb. Take the~shield for protection.~'
         'Reach the open door~to finish a level.',
         'Gauche/Droite: courir~Haut: sauter~Tir: attaquer~Tir a cote d\'un bloc~lance une poussee, puis~'
         'tenez Gauche ou Droite.~Montez sur les blocs~pour grimper. Prenez le~bouclier pour vous~'
         'proteger. Atteignez la~porte ouverte pour~finir le niveau.',
         'Links/Rechts: laufen~Oben: springen~Feuer: angreifen~Feuer neben einem Block~'
         'beginnt das Schieben,~dann Links oder Rechts~halten. Auf Bloecke~steigen, um zu klettern.~'
         'Nimm den Schild zum~Schutz. Erreiche die~offene Tuer, um das~Level zu beenden.',
         'Sinistra/Destra: corri~Su: salta~Fuoco: attacca~Fuoco accanto a un blocco~'
         'inizia a spingere, poi~tieni Sinistra o Destra.~Sali sui blocchi per~arrampicarti. Prendi lo~'
         'scudo per protezione.~Raggiungi la porta~aperta per finire~il livello.',
         'Esquerda/Direita: correr~Cima: saltar~Fogo: atacar~Fogo junto a um bloco~'
         'comeca a empurrar, depois~segure Esquerda ou~Direita. Suba nos blocos~para escalar. Pegue o~'
         'escudo para protecao.~Chegue a porta aberta~para terminar o nivel.',
         'Izquierda/Derecha: correr~Arriba: saltar~Fuego: atacar~Fuego junto a un bloque~'
         'empieza a empujar, luego~manten Izquierda o~Derecha. Subete a los~bloques para trepar.~'
         'Coge el escudo para~protegerte. Llega a la~puerta abierta para~terminar el nivel.'),
    111: ('The guardian falls!~The door is open.', 'Le gardien tombe !~La porte est ouverte.',
          'Der Waechter faellt!~Die Tuer ist offen.', 'Il guardiano cade!~La porta e aperta.',
          'O guardiao cai!~A porta esta aberta.', 'El guardian cae!~La puerta esta abierta.'),
    124: ('Run with Left/Right,~jump with Up,~attack with Fire.',
          'Courez avec Gauche/~Droite, sautez avec~Haut, attaquez avec Tir.',
          'Laufen mit Links/Rechts,~springen mit Oben,~angreifen mit Feuer.',
          'Corri con Sinistra/~Destra, salta con Su,~attacca con Fuoco.',
          'Corra com Esquerda/~Direita, salte com~Cima, ataque com Fogo.',
          'Corre con Izquierda/~Derecha, salta con~Arriba, ataca con Fuego.'),
    126: ('Beside a block press~Fire, then hold Left~or Right to push it.',
          'Pres d\'un bloc, appuyez~sur Tir, puis tenez~Gauche ou Droite~pour le pousser.',
          'Neben einem Block Feuer~druecken, dann Links~oder Rechts halten,~um ihn zu schieben.',
          'Accanto a un blocco premi~Fuoco, poi tieni~Sinistra o Destra~per spingerlo.',
          'Junto a um bloco aperte~Fogo, depois segure~Esquerda ou Direita~para empurra-lo.',
          'Junto a un bloque pulsa~Fuego, luego manten~Izquierda o Derecha~para empujarlo.'),
    131: ('Press fire', 'Appuyez sur Tir', 'Feuer druecken', 'Premi Fuoco', 'Aperte Fogo', 'Pulsa Fuego'),
    134: ('GAME OVER', 'FIN DE PARTIE', 'SPIEL VORBEI', 'FINE PARTITA', 'FIM DE JOGO', 'FIN DEL JUEGO'),
}
LEVEL_WORD = ('Level', 'Niveau', 'Level', 'Livello', 'Nivel', 'Nivel')
GUARDIAN = (  # lines 113, 115, 117: second, third and last guardian
    ('The %s guardian~falls! The door is open.', 'second', 'third', 'last'),
    ('Le %s gardien~tombe ! La porte est~ouverte.', 'deuxieme', 'troisieme', 'dernier'),
    ('Der %s Waechter~faellt! Die Tuer~ist offen.', 'zweite', 'dritte', 'letzte'),
    ('%s guardiano~cade! La porta e aperta.', 'Il secondo', 'Il terzo', 'L\'ultimo'),
    ('O %s guardiao~cai! A porta esta aberta.', 'segundo', 'terceiro', 'ultimo'),
    ('El %s guardian~cae! La puerta esta~abierta.', 'segundo', 'tercer', 'ultimo'),
)

def text_file(lines):
    for s in lines:
        assert s and s.isascii() and '#' not in s and '\n' not in s, s
        assert all(len(part) <= 25 for part in s.split('~')), s
    return ''.join(s + '\n' for s in lines) + '#'

for k, rid in enumerate(LANG_IDS):
    lines = ['-'] * 135
    for idx, texts in TEXT.items():
        lines[idx] = texts[k]
    for n in range(10):
        lines[21 + n] = '%s %d' % (LEVEL_WORD[k], n + 1)
    fmt, *ordinals = GUARDIAN[k]
    for idx, word in zip((113, 115, 117), ordinals):
        lines[idx] = fmt % word
    add(rid, text_file(lines))
add(35840, text_file(['English', 'Italiano', 'Espanol', 'Deutsch', 'Francais', 'Portugues']))

# ---------------------------------------------------------------- fonts
for rid, kind, palette in ((4099, 0, (0xFFFFFF, 0x000000, 0xFF0000, 0xFFFF00)),
                           (4100, 1, (0xFFFFFF, 0x000000, 0xFFCC00))):
    add(rid, bytes((kind, 8, 0, len(palette))) + struct.pack('>%di' % len(palette), *palette))

# ---------------------------------------------------------------- drawing and PNG
CLEAR = (0, 0, 0, 0)

def rgb(c, a=255):
    return (c >> 16 & 255, c >> 8 & 255, c & 255, a)

def new(w, h, fill=CLEAR):
    return [w, h, [fill] * (w * h)]

def rect(img, x, y, w, h, c):
    W, H, px = img
    for j in range(max(y, 0), min(y + h, H)):
        px[j * W + max(x, 0):j * W + min(x + w, W)] = [c] * (min(x + w, W) - max(x, 0))

def outline(img, x, y, w, h, c, t=1):
    for box in ((x, y, w, t), (x, y + h - t, w, t), (x, y, t, h), (x + w - t, y, t, h)):
        rect(img, *box, c)

def tri(img, x, y, w, h, c, d):
    """Filled triangle in a w x h box pointing 'l'eft, 'r'ight or 'd'own."""
    for j in range(h):
        for i in range(w):
            if d == 'd':
                inside = abs((i + .5) / w - .5) <= .5 * (h - j) / h
            else:
                inside = abs((j + .5) / h - .5) <= .5 * ((i + 1) if d == 'l' else (w - i)) / w
            if inside:
                rect(img, x + i, y + j, 1, 1, c)

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

def png(img, palette=None):
    """RGBA PNG (colour type 6), or indexed (type 3, with gAMA, PLTE and tRNS) when a palette is given."""
    w, h, px = img
    if palette is None:
        head = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
        rows = (b'\0' + b''.join(bytes(p) for p in px[j * w:(j + 1) * w]) for j in range(h))
    else:
        head = (chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
                + chunk(b'gAMA', struct.pack('>I', 45455))
                + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in palette))
                + chunk(b'tRNS', bytes([0] + [255] * (len(palette) - 1))))
        rows = (b'\0' + bytes(px[j * w:(j + 1) * w]) for j in range(h))
    idat = chunk(b'IDAT', zlib.compress(b''.join(rows), 9))
    return b'\x89PNG\r\n\x1a\n' + head + idat + chunk(b'IEND', b'')

# ---------------------------------------------------------------- menu art and tiles
def panel(img, x, y, w, h, fill, edge, t=1):
    rect(img, x, y, w, h, rgb(fill))
    outline(img, x, y, w, h, rgb(edge), t)
    return img

dim = lambda c: c >> 1 & 0x7F7F7F
WORLD = [0x40C040] * 3 + [0xE0A030] * 3 + [0x40A0E0] * 2 + [0xE04040] * 2  # thumbnail colour per level
img = new(176, 80, rgb(0x101840))
rect(img, 0, 30, 176, 20, rgb(0x3050A0))
add(2048, png(img))
add(2049, png(panel(new(176, 24), 0, 0, 176, 24, 0x204080, 0x6090E0)))
add(2051, png(panel(new(176, 20), 0, 0, 176, 20, 0x801010, 0xD04040)))
for k, c in enumerate(WORLD[::3]):
    add(0x3c00 + k, png(panel(new(120, 24), 0, 0, 120, 24, dim(c), c, 2)))

img = new(280, 64)
for t, c in enumerate(WORLD):
    panel(img, t * 28, 0, 28, 28, c, 0xFFFFFF, 2)
    panel(img, t * 28, 28, 28, 28, dim(c), dim(dim(c)), 2)
tri(img, 0, 56, 10, 8, rgb(0xFFFF00), 'd')
add(2050, png(img))

img = new(10, 8)
tri(img, 0, 0, 5, 8, rgb(0xFFFFFF), 'l')
tri(img, 5, 0, 5, 8, rgb(0xFFFFFF), 'r')
add(2054, png(img))

img = new(108, 80)
for box in ((72, 33, 33, 30), (72, 0, 34, 33), (36, 39, 33, 34), (36, 0, 36, 39), (0, 0, 36, 39), (0, 39, 36, 41)):
    outline(img, *box, (0, 255, 255, 160), 2)  # translucent cyan shield outlines
add(6153, png(img))

img = new(64, 16)  # tiles 1 dirt, 2 ground with grass, 3 stone with darker edge, 4 wooden platform
for x, y, w, h, c in ((0, 0, 32, 16, 0x8B5A2B), (3, 4, 2, 2, 0x6B4220), (10, 2, 2, 2, 0x6B4220),
                      (6, 11, 2, 2, 0x6B4220), (16, 0, 16, 4, 0x3CB043), (16, 4, 16, 1, 0x287A2E),
                      (48, 0, 16, 16, 0xB07A3C), (48, 5, 16, 1, 0x6A4418), (48, 10, 16, 1, 0x6A4418)):
    rect(img, x, y, w, h, rgb(c))
panel(img, 32, 0, 16, 16, 0x8C8C8C, 0x505050)
outline(img, 48, 0, 16, 16, rgb(0x6A4418))
add(14336, png(img))

# ---------------------------------------------------------------- sprites
def figure(img, x, w, h, pose, cols, ax):
    """One pose at strip offset x: legs, body, head with eye and nose on the RIGHT, weapon in 'attack'."""
    legs, body, head, eye, weapon = cols
    bw, hs, ll, th = h // 4 + 2, h // 4, h * 3 // 10, h * 3 // 8  # body width, head size, leg, torso
    cx = x + ax
    if pose in ('dead', 'death'):  # lying on the floor, head to the right
        rect(img, x + 2, h - 9, w - 4 - hs, 8, body)
        rect(img, x + w - 2 - hs, h - hs - 1, hs, hs, head)
        rect(img, x + w - 6, h - hs + 2, 2, 2, eye)
        return
    lean = {'push': 3, 'hurt': -3}.get(pose, 0)
    drop = ll // 2 if pose == 'rest' else 0  # crouching
    spread = 3 if pose in ('run', 'walk') else 0
    lift = ll // 3 if pose == 'jump' else 0  # tucked legs
    for lx in (cx - bw // 2 + 1 - spread - (4 if pose == 'push' else 0), cx + bw // 2 - 5 + spread):
        rect(img, lx, h - ll + drop, 4, ll - drop - lift, legs)
    ty = h - ll - th + drop
    rect(img, cx - bw // 2 + lean, ty, bw, th, body)
    hx, hy = cx - hs // 2 + lean, ty - hs
    rect(img, hx, hy, hs, hs, head)
    rect(img, hx + hs - 4, hy + 3, 2, 2, eye)
    rect(img, hx + hs, hy + hs // 2, 2, 2, head)  # nose
    if pose == 'attack':
        rect(img, cx + bw // 2, ty + 4, x + w - cx - bw // 2, 3, weapon)
    elif pose == 'push':
        rect(img, cx + bw // 2 + lean, ty + 3, 5, 3, head)

def strip(poses, h, ax, colours, bg=CLEAR):
    """Sheet of poses left to right; returns (image, {pose: (x, w)})."""
    img, where, x = new(sum(w for _, w in poses), h, bg), {}, 0
    for name, w in poses:
        figure(img, x, w, h, name, colours.get(name, colours['*']), ax)
        where[name], x = (x, w), x + w
    return img, where

def sprite_set(where, h, anchor, hit, anims):
    """anims: list of sequences, each a list of segments (pose, frameCount, *moveY)."""
    out = shorts(len(anims))
    for segments in anims:
        frames = [(pose, (list(moves) + [0] * n)[i]) for pose, n, *moves in segments for i in range(n)]
        out += shorts(len(frames))
        for pose, move_y in frames:
            sx, w = where[pose]
            out += shorts(sx, 0, w, h, anchor[0], anchor[1], 0, move_y, *hit(w))
    return out

# player: 8192 data, 8194 sheet
norm = (rgb(0x203060), rgb(0x3070D0), rgb(0xF0C090), rgb(0x000000), rgb(0xC0C0C0))  # legs body head eye weapon
hurt = norm[:1] + (rgb(0xD04040),) + norm[2:]
ghost = tuple(rgb(c, 100) for c in (0x80C0FF, 0xC0E0FF, 0xE0F0FF, 0x4060A0, 0xC0E0FF))
img, where = strip([('stand', 30), ('run', 30), ('jump', 30), ('attack', 40), ('hurt', 30), ('dead', 30),
                    ('push', 30), ('fade', 30)], 40, 15, {'*': norm, 'hurt': hurt, 'fade': ghost})
assert img[0] == 250
add(8194, png(img))
# Each vertical step is a multiple of 8, as is a fall (8 px a tick, added by the game), so a
# jump or a fall ends flush on a tile top instead of sinking into it.
add(8192, sprite_set(where, 40, (15, 40), lambda w: (5, 4, 20, 36), [
    [('stand', 4)], [('run', 5)], [('jump', 5, 0, -16, -16, -8, -8)], [('jump', 2, 0, 8)],
    [('jump', 4, 0, -14, -10, -6)], [('jump', 2, 4, 8)], [('stand', 2)], [('jump', 1)],
    [('stand', 3), ('attack', 6)], [('stand', 2)], [('hurt', 4)], [('hurt', 3), ('dead', 3)],
    [('attack', 3, 0, 0, 8)], [('push', 3)], [('push', 3)], [('push', 3)], [('stand', 2)],
    [('push', 1)], [('push', 1)], [('fade', 4)], [('fade', 4)], [('fade', 5)], [('fade', 5)]]))

# enemy: 7168 data, 7169 sheet
green = (rgb(0x205020), rgb(0x40A040), rgb(0x80D060), rgb(0xFF0000), rgb(0xA08040))
img, where = strip([('idle', 30), ('walk', 30), ('hurt', 30), ('attack', 44), ('dead', 30)],
                   40, 15, {'*': green, 'hurt': green[:1] + (rgb(0xA0E0A0),) + green[2:]})
assert img[0] == 164
add(7169, png(img))
add(7168, sprite_set(where, 40, (15, 40), lambda w: (0, 0, w, 40), [
    [('idle', 3)], [('walk', 4)], [('hurt', 3)], [('idle', 1), ('attack', 3)], [('dead', 4)]]))

# boss: 9216 data, 9218 indexed sheet; palette indices 1..4 are the boss colours, 5 white
BOSS_PAL = (0x000000, 0x050B2A, 0x0E103A, 0x222758, 0x3C426E, 0xFFFFFF)
forbidden = {struct.pack('>I', c)[1:] for c in BOSS_PAL[1:5]}
plte = b''.join(struct.pack('>I', c)[1:] for c in BOSS_PAL)
for variant in range(40):  # variant 0 is the plain art
    img, where = strip([('idle', 40), ('rest', 40), ('death', 40), ('hurt', 40), ('walk', 40), ('attack', 56)],
                       48, 20, {'*': (1, 3, 4, 5, 2), 'hurt': (1, 4, 3, 5, 2)}, bg=0)
    if variant:  # move a single belt stud until no stray palette colour shows up in the file
        for sx, w in where.values():
            rect(img, sx + 15 + variant % 10, 26 + variant // 10 % 4, 1, 1, 2)
    data = png(img, BOSS_PAL)
    stray = [o for o in range(0, len(data) - 2, 3) if not 57 <= o < 75 and data[o:o + 3] in forbidden]
    if not stray:
        break
assert not stray, 'boss sheet: boss colours at file offsets %s' % stray
assert img[0] == 256 and data[49:57] == b'\0\0\0\x12PLTE' and data[57:75] == plte
add(9218, data)
add(9216, sprite_set(where, 48, (20, 48), lambda w: (0, 0, w, 48), [
    [('idle', 3)], [('rest', 3)], [('death', 4)], [('hurt', 3)], [('death', 3)], [('walk', 4)],
    [('idle', 1), ('attack', 3)]]))

# ---------------------------------------------------------------- levels
STARTS = ((2, 44), (2, 34), (15, 31), (2, 28), (3, 61), (1, 57), (2, 35), (2, 26), (81, 27), (76, 18))
BOSS_LEVELS = (2, 5, 7, 9)

def unit(x, y, w, h, team, ai, active):
    return struct.pack('>4i7b5x2ibx', x, y, w, h, team, ai, 0, 0, 0, 0, 100, 0, 0, active)

def level(n):
    s, f = STARTS[n]
    d = -1 if n >= 8 else 1
    cols, rows, floor = s + (6 if d < 0 else 68), f + 2, f * 16
    tiles = [[0] * cols for _ in range(rows)]
    meta = [[0] * cols for _ in range(rows)]
    at = lambda k: s + k * d  # template column k steps ahead

    def solid(c, r0, r1, t):
        for r in range(r0, r1 + 1):
            tiles[r][c], meta[r][c] = t, 15

    def free(c, r0=f - 3, r1=f - 1):
        return all(tiles[r][c] == 0 for r in range(r0, r1 + 1))

    for c in range(cols):
        solid(c, f, f, 2)
        solid(c, f + 1, f + 1, 1)
    for c in (0, cols - 1):
        solid(c, 0, rows - 1, 3)
    # overhang 48 px above the floor, wooden ledge, 32 px stone wall
    for ks, r0, r1, t in (((6, 7, 8, 9), f - 4, f - 4, 3), ((14, 15, 16), f - 2, f - 1, 4),
                          ((44, 45), f - 2, f - 1, 3)):
        for k in ks:
            solid(at(k), r0, r1, t)
    units = []
    for left, right, pos, boss in ((19, 31, 25, False), (49, 58, 53, n in BOSS_LEVELS)):
        lo, hi = sorted((at(left), at(right)))
        for c, soft in ((lo, 2), (hi, 3)):
            for r in range(f - 3, f):
                assert tiles[r][c] == 0
                meta[r][c] = soft << 8
        x = at(pos) * 16
        units.append(unit(x, floor - 48, 40, 48, 1, 0, 1) if boss else unit(x, floor - 40, 30, 40, 0, 1, 0))
    exit_col = at(62)
    block_x = at(36) * 16 if d > 0 else (s - 36) * 16 - 16
    spawns = [at(k) for k in (11, 33, 47)]
    assert all(free(c) for c in (s, s + 1, exit_col, exit_col + 1, at(40), block_x // 16, block_x // 16 + 1))
    assert all(free(c) and free(c + 1) for c in spawns)  # the 30 px wide player respawns at x - 48 = c * 16
    tail = shorts(exit_col * 16, floor - 48, 17 if n in BOSS_LEVELS else 18, len(spawns))
    tail += b''.join(shorts(c * 16 + 48, floor - 40) for c in spawns)
    tail += shorts(2, 0, block_x, floor - 32, 32, 32, 1, at(40) * 16, floor - 12, 12, 12)
    flat = lambda grid: shorts(*[v for row in grid for v in row])
    add(12288 + n, shorts(cols, rows, 0) + flat(tiles) + flat(meta) + tail)
    add(13312 + n, struct.pack('>i', len(units)) + b''.join(units))

assert struct.calcsize('>4i7b5x2ibx') == 38
for n in range(10):
    level(n)

# ---------------------------------------------------------------- level-select layout table
rows = [(t * 28, 0, 28, 28, 8 + t % 5 * 34, 20 + t // 5 * 40) for t in range(10)]
rows += [(t * 28, 28, 28, 28) + rows[t][4:] for t in range(10)] + [(0, 56, 10, 8, 0, 0)]
add(2056, ''.join(''.join('%d,' % v for v in row) + '\n' for row in rows) + '$')

# ---------------------------------------------------------------- sounds (8-bit unsigned mono WAV)
def wav(freq, seconds, rate=8000):
    n = int(rate * seconds)
    pcm = bytes(128 + (1 if i * freq * 2 // rate % 2 == 0 else -1) * 48 * (n - i) // n for i in range(n))
    return (struct.pack('<4sI4s4sIHHIIHH4sI', b'RIFF', 36 + n, b'WAVE', b'fmt ', 16, 1, 1, rate, rate, 1, 8,
                        b'data', n) + pcm)

for sid, freq, seconds in ((2, 880, .1), (3, 220, .4), (4, 330, .15), (5, 660, .3), (6, 150, .5), (7, 990, .1)):
    add(20480 + sid, wav(freq, seconds))

# ---------------------------------------------------------------- write
os.makedirs(os.path.dirname(OUT), exist_ok=True)
blob = b''.join(struct.pack('>ii', rid, len(data)) + data for rid, data in pack.items())
with open(OUT, 'wb') as fh:
    fh.write(blob)
for rid, data in pack.items():
    kind = 'png' if data[:4] == b'\x89PNG' else 'wav' if data[:4] == b'RIFF' else 'data'
    print('%6d 0x%04x %7d %s' % (rid, rid, len(data), kind))
print('%d entries, %d bytes -> %s' % (len(pack), len(blob), os.path.normpath(OUT)))
