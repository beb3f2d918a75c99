#!/usr/bin/env python3
# Makes the app's start-up data assets for a small real New York subway network (lines 1, A, 4, 7;
# 17 stations in Manhattan) on a 1000x1000 schematic map, as a day and a night map of the same network:
#   assets/configuration/views.json          the maps[] entries (dataLocation, highRes/XhighRes/XXhighRes)
#   assets/data/nyc/{lines,timezones,routes,stations,node,link,direction,pois,station_codes,strings}.dat
#   assets/tiles/{nyc,nyc_night}_{h,xh,xxh}_500_NNN.png  plain placeholder map tiles at 1x, 1.5x and 2x:
#                                            one solid colour per map with a square at each station
#   assets/line_icons/Line-Icon_<code>@2x.png  plain line icons in the line colours
#   assets/segment_images/Route-Planner-{Top,Half,Bottom}_<code>@2x.png, Route-Planner-Station@2x.png
#                                            plain route summary strips
# The .dat files are written in exactly the format TransitNetwork reads (java.io.DataInputStream:
# big-endian, UTF = 2-byte length + UTF-8), field by field in its read order.
# Usage: python3 src/build/make-network-data.py  (from the project root, or any directory)
import json, os, struct, zlib

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "main", "assets")
DATA = "data/nyc/"
MAP_W = MAP_H = 1000
TILE = 256

# (name, code, full name, line colour, type); the last line is the walking line (isLastLine)
LINES = [("1", "1", "Broadway-7 Avenue Local", 0xEE352E, 3),
         ("A", "A", "8 Avenue Express", 0x0039A6, 3),
         ("4", "4", "Lexington Avenue Express", 0x00933C, 3),
         ("7", "7", "Flushing Local", 0xB933AD, 3),
         ("Walk", "walking", "Walking", 0x808183, 0)]
# id: (name, GTFS stop ids by line, lat, lon, map x, map y, step-free, rail hub)
STATIONS = [("59 St-Columbus Circle", {"1": "125", "A": "A24"}, "40.768247", "-73.981929", 300, 130, 1, 0),
            ("Times Sq-42 St", {"1": "127", "7": "725"}, "40.75529", "-73.987495", 400, 300, 1, 0),
            ("34 St-Penn Station", {"1": "128"}, "40.750373", "-73.991057", 400, 420, 1, 1),
            ("14 St", {"1": "132"}, "40.737826", "-74.000201", 400, 600, 0, 0),
            ("Chambers St", {"1": "137"}, "40.715478", "-74.009266", 400, 820, 0, 0),
            ("42 St-Port Authority Bus Terminal", {"A": "A27"}, "40.757308", "-73.989735", 220, 300, 1, 0),
            ("14 St", {"A": "A31"}, "40.740893", "-74.00169", 220, 600, 1, 0),
            ("W 4 St-Wash Sq", {"A": "A32"}, "40.732338", "-74.000495", 260, 700, 1, 0),
            ("Chambers St", {"A": "A36"}, "40.714111", "-74.008585", 300, 840, 1, 0),
            ("Fulton St", {"A": "A38", "4": "418"}, "40.710197", "-74.007691", 480, 900, 1, 0),
            ("59 St", {"4": "629"}, "40.762526", "-73.967967", 760, 180, 1, 0),
            ("Grand Central-42 St", {"4": "631", "7": "723"}, "40.751776", "-73.976848", 760, 300, 1, 1),
            ("14 St-Union Sq", {"4": "635"}, "40.734673", "-73.989951", 700, 600, 1, 0),
            ("Brooklyn Bridge-City Hall", {"4": "640"}, "40.713065", "-74.004131", 620, 820, 1, 0),
            ("Wall St", {"4": "419"}, "40.707557", "-74.011862", 420, 960, 0, 0),
            ("5 Av", {"7": "724"}, "40.753821", "-73.981963", 580, 300, 0, 0),
            ("WTC Cortlandt", {"1": "138"}, "40.711835", "-74.012188", 400, 900, 0, 0)]
DEFAULT_STATION = 1  # Times Sq-42 St: the only 'selectable' record, so the default station
CLOSED = {16}  # WTC Cortlandt: closed (its enterExitOnly flag)
# service periods (timezones.dat): name, flag, default; a route runs in the periods of its mask
DAY, NIGHT = 1, 2
PERIODS = [("Day", DAY, 1), ("Late night", NIGHT, 0)]
# routes: (line index, [(station, minutes to next station)...], direction code, periods); link
# direction is +code from a stop to the next one and -code the other way. The A and the 4 run
# express by day and make all local stops late nights (the 4 then runs on to New Lots Av).
ROUTES = [(0, [(0, 4), (1, 2), (2, 5), (3, 7), (4, 2), (16, 0)], 1, DAY | NIGHT),
          (1, [(0, 3), (5, 4), (6, 2), (7, 5), (8, 2), (9, 0)], 2, DAY),
          (2, [(10, 3), (11, 4), (12, 5), (13, 2), (9, 1), (14, 0)], 3, DAY),
          (3, [(1, 2), (15, 2), (11, 0)], 4, DAY | NIGHT),
          (4, [(1, 4), (5, 0)], 0, DAY | NIGHT),   # walk: Times Sq-42 St <-> 42 St-Port Authority passageway
          (4, [(3, 4), (6, 0)], 0, DAY | NIGHT),   # walk: 14 St (7 Av) <-> 14 St (8 Av)
          (1, [(0, 4), (5, 6), (6, 2), (7, 6), (8, 2), (9, 0)], 2, NIGHT),
          (2, [(10, 4), (11, 7), (12, 8), (13, 2), (9, 1), (14, 0)], 5, NIGHT)]
DIRECTIONS = [(1, "South Ferry"), (-1, "Van Cortlandt Park-242 St"),
              (2, "Far Rockaway-Mott Av"), (-2, "Inwood-207 St"),
              (3, "Crown Hts-Utica Av"), (-3, "Woodlawn"),
              (4, "Flushing-Main St"), (-4, "34 St-Hudson Yards"),
              (5, "New Lots Av"), (-5, "Woodlawn")]
CHANGE_MINUTES = 3  # weight of same-station interchange links (route -1); the search itself uses 6
# (name, building, street, town, postcode, type, lat, lon, website)
POIS = [("Empire State Building", "Empire State Building", "350 5th Ave", "New York", "10118", "landmark", "40.748817", "-73.985428", "https://www.esbnyc.com"),
        ("Rockefeller Center", "30 Rockefeller Plaza", "45 Rockefeller Plaza", "New York", "10111", "landmark", "40.75874", "-73.978674", "https://www.rockefellercenter.com"),
        ("One World Trade Center", "One World Trade Center", "285 Fulton St", "New York", "10007", "landmark", "40.712743", "-74.013379", "https://www.onewtc.com")]

h = lambda v: struct.pack(">h", v)
i32 = lambda v: struct.pack(">i", v)
b = lambda v: struct.pack(">?", bool(v))
y = lambda v: struct.pack(">b", v)
def u(t): e = t.encode("utf-8"); return struct.pack(">H", len(e)) + e

# graph: one node per (route, station stop); links between consecutive stops and between the
# nodes of one station (interchange, route -1)
nodes, links, station_nodes = [], [], {k: [] for k in range(len(STATIONS))}
for r, (line, stops, dcode, _) in enumerate(ROUTES):
    for k, (st, mins) in enumerate(stops):
        station_nodes[st].append(len(nodes)); nodes.append((st, r))
        if k + 1 < len(stops):
            links.append((len(nodes) - 1, len(nodes), r, mins, dcode))
for st, ns in station_nodes.items():
    for p in range(len(ns)):
        for q in range(p + 1, len(ns)):
            links.append((ns[p], ns[q], -1, CHANGE_MINUTES, 0))
edges = [[] for _ in nodes]
for li, (a, z, _, _, _) in enumerate(links):
    edges[a].append(li); edges[z].append(li)

def write(name, data):
    path = os.path.join(ASSETS, name); os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f: f.write(data)

lines_dat = h(len(LINES))
for k, (name, code, full, colour, typ) in enumerate(LINES):
    walk = k == len(LINES) - 1  # the walking line is neither enabled nor listed
    lines_dat += (h(k) + u(name) + i32(0xFFFFFF) + i32(colour) + u("subway") + h(typ)
                  + b(not walk) + b(not walk) + b(0) + y(0) + u(code) + u(full))
write(DATA + "lines.dat", lines_dat)
write(DATA + "timezones.dat", h(len(PERIODS)) + b"".join(u(n) + h(f) + b(0) + b(d) for n, f, d in PERIODS))
write(DATA + "routes.dat", h(len(ROUTES)) + b"".join(
    h(r) + h(line) + b(0) + h(mask) + h(0) for r, (line, _, _, mask) in enumerate(ROUTES)))
stations_dat = h(len(STATIONS))
for k, (name, codes, lat, lon, x, yy, step_free, hub) in enumerate(STATIONS):
    flags = [k == DEFAULT_STATION, 1, len(codes) > 1, hub, step_free, k in CLOSED, 0, 1, 0, 0]
    stations_dat += (h(k) + u(list(codes.values())[0]) + u(name) + h(x) + h(yy)
                     + b"".join(b(f) for f in flags) + h(1) + u(lat) + u(lon) + u("") + u("") + b(0)
                     + y(len(station_nodes[k])) + b"".join(h(n) for n in station_nodes[k]))
write(DATA + "stations.dat", stations_dat)
write(DATA + "node.dat", h(len(nodes)) + h(sum(map(len, edges)))
      + b"".join(h(n) + h(st) + h(r) for n, (st, r) in enumerate(nodes))
      + b"".join(y(len(e)) + b"".join(h(li) for li in e) for e in edges))
write(DATA + "link.dat", h(len(links)) + b"".join(
    h(li) + h(a) + h(z) + h(r) + h(w) + h(d) for li, (a, z, r, w, d) in enumerate(links)))
write(DATA + "direction.dat", h(len(DIRECTIONS)) + b"".join(h(c) + u(t) for c, t in DIRECTIONS))
write(DATA + "pois.dat", h(len(POIS)) + b"".join(
    h(k) + u(p[0]) + b"".join(u(s) for s in p[1:]) for k, p in enumerate(POIS)))
codes = [(code, k, gtfs) for k, st in enumerate(STATIONS) for code, gtfs in st[1].items()]
write(DATA + "station_codes.dat", h(len(codes)) + b"".join(u(c) + h(k) + u(g) for c, k, g in codes))
write(DATA + "strings.dat", b"".join(
    h(k) + h(len(st[0].encode())) + st[0].encode() for k, st in enumerate(STATIONS)))

# views.json: the day map (tab 1) and the night map (tab 2) on the same network data; each
# resolution block is the highRes one scaled (map, tiles, centre)
RES = [("highRes", "h", 1.0), ("XhighRes", "xh", 1.5), ("XXhighRes", "xxh", 2.0)]
# (tile name, background, station square); night is the app's night_map_base_colour
MAPS = [("nyc", b"\xf4\xf1\xea", b"\x30\x30\x30"), ("nyc_night", b"\x0b\x0f\x1a", b"\xf0\xf0\xf0")]
views = []
for name, _, _ in MAPS:
    view = {"dataLocation": DATA}
    for key, tag, s in RES:
        view[key] = {"mapWidth": int(MAP_W * s), "mapHeight": int(MAP_H * s),
                     "tileWidth": int(TILE * s), "tileHeight": int(TILE * s),
                     "tileNamePrefix": "tiles/%s_%s" % (name, tag), "tileNameSuffix": "",
                     "centerPoint": {"defaultXPos": int(400 * s), "defaultYPos": int(300 * s)}}
    views.append(view)
write("configuration/views.json", (json.dumps({"maps": views}, indent=2) + "\n").encode())

# tiles: plain placeholders, one solid light colour each
def png(w, hgt, rows):
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = b"".join(b"\0" + bytes(r) for r in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, hgt, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

half = 6  # station squares are 12 px across at 1x
for name, ground, mark in MAPS:
    for key, tag, s in RES:
        tile, cols = int(TILE * s), MAP_W // TILE + 1
        for n in range(cols * cols):
            x0, y0 = (n % cols) * tile, (n // cols) * tile
            rows = [bytearray(ground * tile) for _ in range(tile)]
            for st in STATIONS:
                sx, sy, r = int(st[4] * s) - x0, int(st[5] * s) - y0, int(half * s)
                for yy in range(max(0, sy - r), min(tile, sy + r)):
                    for xx in range(max(0, sx - r), min(tile, sx + r)):
                        rows[yy][3 * xx:3 * xx + 3] = mark
            write("tiles/%s_%s_500_%03d.png" % (name, tag, n), png(tile, tile, rows))
# line icons: one plain square in the line's colour each, as LineCoverageView draws them
for name, code, full, colour, typ in LINES[:-1]:
    write("line_icons/Line-Icon_%s@2x.png" % code, png(48, 48, [bytes([colour >> 16, colour >> 8 & 255, colour & 255]) * 48] * 48))
# route segment strips: a plain strip in each line's colour, and a plain grey station mark
for name, code, full, colour, typ in LINES:
    for part in ("Top", "Half", "Bottom"):
        write("segment_images/Route-Planner-%s_%s@2x.png" % (part, code), png(20, 40, [bytes([colour >> 16, colour >> 8 & 255, colour & 255]) * 20] * 40))
write("segment_images/Route-Planner-Station@2x.png", png(20, 40, [b"\x80\x80\x80" * 20] * 40))
# the old route planner's rows (RoutePlannerResultActivity): plain start, change, end and walking
# marks, and per line a plain section strip and icon in its colour
for mark, rgb in (("start", b"\x4c\xaf\x50"), ("change", b"\xff\x98\x00"), ("end", b"\xf4\x43\x36"), ("walking", b"\x80\x80\x80")):
    write("segment_images/%s.png" % mark, png(20, 40, [rgb * 20] * 40))
for name, code, full, colour, typ in LINES:
    rgb = bytes([colour >> 16, colour >> 8 & 255, colour & 255])
    write("segment_images/PlanRouteSection_%s.png" % code, png(20, 40, [rgb * 20] * 40))
    write("line_icons/%s.png" % code, png(24, 24, [rgb * 24] * 24))
print("wrote %d stations, %d nodes, %d links, %d tiles per resolution" % (len(STATIONS), len(nodes), len(links), cols * cols))
