# Makes src/main/resources: sprite sets, animations, palettes, fonts, the text table /r0,
# question packs, MIDI and /glu.png, in the formats that BaseCanvas and BitmapFont read (run: python3 tools/make_resources.py).
# Art and sound are blank placeholders: single-colour images and one-note MIDI files.
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
os.makedirs(OUT, exist_ok=True)

def out(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def col(i):
    return bytes(((i * 67) % 128, (i * 131) % 128, 64 + (i * 29) % 128))

def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))

def png(w, h, rgb, n=1):
    # indexed (colour type 3) PNG, every pixel index 0; n palette entries, all rgb
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', rgb * n) + chunk(b'IDAT', zlib.compress(b'\0' * ((w + 1) * h))) + chunk(b'IEND', b''))

def spriteset(i, sprites, n=1):
    # u8 N; N x 10 s16 {srcX, srcY, w, h, x, y, marginL, marginT, marginR, marginB}; PNG atlas
    sprites = [tuple(s) + (0,) * (8 - len(s)) for s in sprites]
    body = b''.join(struct.pack('>10h', 0, 0, *s) for s in sprites)
    out('r%d' % i, bytes([len(sprites)]) + body + png(max(s[0] for s in sprites), max(s[1] for s in sprites), col(i), n))

def anim(i, anims, ms=200):
    # u8 A; per anim u8 F; per frame u16 ms, u8 P; per part u8 sprite, s16 dx, s16 dy, u8 transform
    b = bytes([len(anims)])
    for frames in anims:
        b += bytes([len(frames)])
        for parts in frames:
            b += struct.pack('>HB', ms, len(parts)) + b''.join(struct.pack('>BhhB', s, x, y, 0) for s, x, y in parts)
    out('r%d' % i, b)

one = [[[(0, 0, 0)]]]  # one anim, one frame, sprite 0 at (0,0)

# sprite sets: id -> sprites (w, h, x, y, marginLeft, marginTop, marginRight, marginBottom)
sets = {1026: [(6, 4)] * 4, 1027: [(6, 9)] * 11, 1028: [(8, 8)] * 11, 1029: [(10, 10)] * 4,
        1030: [(4, 4)] * 4 + [(32, 32)] + [(4, 4)] * 4, 1031: [(24, 12)], 1032: [(4, 4)] * 15, 1033: [(4, 10), (4, 10), (110, 12)],
        1034: [(30, 14)] * 11, 1035: [(80, 24)], 2049: [(120, 60)], 2050: [(80, 6)] * 2, 2051: [(110, 60)],
        5120: [(132, 176)], 5121: [(132, 20, 0, 84)], 5122: [(40, 30, 0, 74)], 5123: [(20, 30, 112, 74)],
        5124: [(132, 8, 0, 96)], 13315: [(1, 1, -8, -30)] * 51, 13316: [(1, 1, -8, -30)] * 48,
        14337: [(40, 90), (8, 8)], 14338: [(8, 8)], 14339: [(8, 6)] * 11, 15361: [(132, 2)], 15362: [(132, 16)],
        16385: [(8, 8)], 16386: [(132, 14)], 16387: [(8, 8)], 18433: [(132, 4)], 19457: [(132, 10)],
        19458: [(8, 8)], 20482: [(100, 40, 0, 0, 8, 12, 84, 16)], 20483: [(100, 40)],
        22529: [(8, 8)] * 6, 22530: [(8, 8)] * 6, 22531: [(8, 8)] * 4, 23552: [(132, 14), (132, 2)]}
for k in range(3):
    sets[9216 + k] = [(16, 30)] * 20
    sets[10240 + k] = [(16, 30)] * 21
for i, s in sets.items():
    spriteset(i, s)

# palette-swapped sets (32-colour PLTE) and their palettes: n, 0, 0, n RGB, CRC-32 of "PLTE"+RGB
for base, pal, count, sprites in ((7168, 7172, 4, 2), (8192, 8196, 4, 2), (11264, 11267, 3, 27), (12288, 12291, 3, 29)):
    for m in range(count):
        spriteset(base + m, [(16, 30)] * sprites, 32)
        rgb = col(base + m) * 32
        out('r%d' % (pal + m), bytes([32, 0, 0]) + rgb + struct.pack('>I', zlib.crc32(b'PLTE' + rgb)))
out('r13314', bytes(130))

for i in (5127, 5129, 18435):
    out('r%d' % i, png(64 if i != 18435 else 132, {5127: 55, 5129: 10, 18435: 40}[i], col(i)))
out('glu.png', png(64, 32, b'\xc8\xc8\xc8'))

# animations, with at least the anim counts the code indexes
anim(1024, one * 3)
anim(1025, one * 8)
anim(2048, [[[(0, -40, 0)], [(1, -40, 0)]], [[(1, -40, 0)], [(1, -40, 0)]]], 100)
anim(13312, one * 37, 300)
anim(13313, one * 37, 300)
anim(14336, one)
anim(15360, [[[(1, 0, 0), (2, 0, 2)]]])
anim(16384, one * 2)
anim(18432, [[[(0, 0, 40)]]])
anim(19456, [[[(1, 0, 0)]]])
anim(20480, one * 2)
anim(20481, one)
anim(22528, [[[(k, 4 if k < 4 else 120, 0)]] for k in range(8)])

# fonts: printable ASCII as plain boxes, all glyphs share the one box at (0,0)
for name, line, w, h, rgb in (('font1', 12, 6, 10, b'\xff\xdc\x00'), ('font2', 8, 4, 6, b'\xff\xff\xff'), ('font3', 10, 5, 8, b'\xc0\xff\xff')):
    chars = bytes(range(33, 127))
    be = bytes(5) + struct.pack('>BbbHHH', line, 1, 0, 94, 0, 94) + chars
    be += struct.pack('>hhbbbbbb', 0, 0, w, h, 0, (line - h) // 2, 0, 0) * 94 + b'\0\0'
    out(name + '.be', be)
    out(name + '.png', png(w, h, rgb))

# MIDI: format 0, one track, one short note
for i in list(range(3072, 3080)) + list(range(6144, 6150)):
    trk = bytes([0, 0x90, 60 + i % 12, 64, 0x60, 0x80, 60 + i % 12, 64, 0, 0xFF, 0x2F, 0])
    out('r%d' % i, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk)

def blob(head, records):
    return head + b''.join(r.encode('ascii') + b'\r\n' for r in records)

T = {0: "Please wait...", 1: "Loading...", 2: "Body", 3: "Face", 4: "Hair", 5: "Hair colour", 6: "Outfit",
     7: "Outfit colour", 8: "Extras", 9: "Pose", 10: "Select", 11: "Done", 12: "OK", 14: "Back", 15: "Next",
     16: "Menu", 17: "Exit", 18: "Replay", 19: "Menu", 20: "Lock", 21: "Play", 22: "Statistics", 24: "Options",
     25: "Help", 26: "About", 27: "Exit", 28: "Resume", 29: "Main menu", 30: "New game", 31: "Continue",
     32: "You need a contestant to play. Create one now.", 33: "Do you really want to quit?", 34: "Yes", 35: "No",
     36: "Placeholder art and sound",
     37: "Every question has a number for an answer, from 0 to 99.\nMove your guess on the dial with up and down, then press fire to lock it.",
     38: "First you play a match against an opponent. The guess closer to the answer wins the point.\nThree points win the match.",
     39: "Win the match to play for money. Now you set a range on the dial. If the answer falls inside it, your prize grows ten times.",
     40: "The range gets smaller at every step. Before each question you may take the money and stop.",
     41: "In the game, the action menu lets you see the audience poll, ask for a hint or give your final answer.",
     42: "With two players, take turns on the same phone.\nPress the right soft key to pause the game.",
     43: "1 player", 44: "2 players", 46: "Sound: on", 47: "Sound: off", 48: "Contestant", 49: "Erase data",
     50: "Theme", 51: "Erase all saved data?", 53: "Statistics", 55: "About", 56: "Help", 57: "Exit",
     58: "Contestant", 59: "Buy full game", 60: "Play trial", 61: "More games", 62: "Trial",
     63: "TRIAL VERSION", 64: "Your trial has ended.", 65: "Buy the full game to keep playing!", 66: "Buy",
     67: "Menu", 76: "Quit to the main menu?", 80: ", create your contestant.", 81: "Player",
     83: "wins!", 84: "to play.", 85: "Science", 86: "Nature", 87: "General", 88: "Sport", 89: "History",
     93: "Achievements", 94: "Win streak", 95: "wins", 96: "Close guesses", 97: "in a row", 98: "Winnings",
     99: "million", 100: "Questions", 101: "asked", 102: "Time played", 103: "hours", 106: "Rank",
     107: "Rising star", 108: "Big winner", 109: "Millionaire", 110: "Newcomer", 111: "Total winnings",
     112: "Questions played", 113: "Correct answers", 114: "Wrong answers", 115: "Matches won",
     116: "Matches lost", 117: "Last prize", 118: "Top prizes won", 119: "This game",
     120: "Questions this game", 121: "Matches played", 122: "Best prize", 123: "Times you stopped", 124: "$",
     126: "Discard the saved game?", 127: "Actions", 128: "Audience poll",
     130: "Welcome to the show! Guess the answer on the dial.", 131: "Need help?",
     132: "Press up and down to move your guess, then press fire to lock it.", 135: "Prize ladder",
     136: "Now the answer must fall inside your range. Each right answer makes your prize ten times bigger. You may stop at any time.",
     137: "Your opponent leads 1-0.", 138: "Your opponent leads 2-0.", 139: "You lead 1-0.", 140: "It is 1-1.",
     141: "Your opponent leads 2-1.", 142: "You lead 2-0.", 143: "You lead 2-1.", 144: "It is 2-2. The next point wins!",
     165: "A tie! Both guesses are just as close.", 167: "Enable sound?",
     168: "Right again! You won $10,000,000!", 169: "You won the match! Now play for the big prize.",
     170: "Your opponent won 3-0. Game over.", 171: "Your opponent won 3-1. Game over.",
     172: "Your opponent won 3-2. Game over.", 173: "The match is over.", 174: "Final answer",
     175: "Take the money", 176: "Change guess", 177: "Hint", 178: "Results", 179: "Number Quiz",
     180: "Practice over", 183: "Could not save data. Free some memory and try again.", 185: "Geography"}
cash = ["10", "100", "1,000", "10,000", "100,000", "1,000,000", "10,000,000"]
for k in range(5):  # stages 6..10
    T[145 + k] = "Next question for $%s!" % cash[k + 2]
    T[150 + k] = "Set your range over the answer to win $%s." % cash[k + 2]
    T[155 + k] = "You stop and take $%s home." % cash[k + 1]
    T[160 + k] = "Wrong! You leave with $%s." % cash[k]
out('r0', blob(b'\xef\xbb\xbf', [T.get(i, "-") for i in range(186)]))

# question packs: 00 00 00, record 0 = one byte N, records 1..N = question text + two answer digits
Q = [["How many days are in a week?07", "How many minutes are in an hour?60", "How many cards are in a deck without jokers?52",
      "How many hours are in two days?48", "How many sides does a hexagon have?06", "How many months have 31 days?07",
      "How many squares are on a chess board?64", "How many players of one team are on a football pitch?11",
      "How many letters are in the English alphabet?26"],
     ["What is the atomic number of carbon?06", "How many planets are in our solar system?08",
      "At how many degrees Celsius does water freeze?00", "How many chromosomes does a human cell have?46",
      "What is the atomic number of oxygen?08", "How many legs does a spider have?08",
      "How many teeth does an adult have, wisdom teeth included?32", "What is the atomic number of iron?26",
      "How many minutes does sunlight take to reach the Earth, roughly?08"],
     ["How many players of one team are on a basketball court?05", "How many holes are in a round of golf?18",
      "How many minutes does a football match last, without extra time?90", "How many rings are on the Olympic flag?05",
      "What is the highest score with one dart?60", "How many players of one team are on a volleyball court?06",
      "How many pins stand in ten-pin bowling?10", "How many players are in a rugby union team on the field?15",
      "How many points is a touchdown worth in American football?06"],
     ["In 19__ the First World War began.14", "In 19__ the Second World War ended.45",
      "In 19__ people first landed on the Moon.69", "In 19__ the Berlin Wall fell.89",
      "In 14__ Columbus first reached the Americas.92",
      "In 17__ the United States declared independence.76",
      "In 17__ the French Revolution began.89", "In 19__ the Titanic sank.12",
      "In 10__ the Battle of Hastings took place.66"],
     ["How many legs does an insect have?06", "How many arms does an octopus have?08", "How many hearts does an octopus have?03",
      "How many humps does a dromedary camel have?01", "How many wings does a bee have?04",
      "How many legs does a crab have, claws included?10", "What percent of the Earth's surface is water, roughly?71",
      "How many days does the Moon take to circle the Earth, roughly?27", "How many eyes does a bee have?05"],
     ["How many continents are there?07", "How many oceans are there?05", "How many states does the USA have?50",
      "How many countries border Germany?09", "How many time zones does Russia have?11", "How many provinces does Canada have?10",
      "How many states does Australia have?06", "How many countries are in the European Union?27",
      "How many stars are on the flag of China?05"]]
for t, pack in zip((21504, 21505, 21506, 21508, 21507, 21509), Q):
    out('r%d' % t, bytes([0, 0, 0, len(pack)]) + blob(b'\r\n', pack))
