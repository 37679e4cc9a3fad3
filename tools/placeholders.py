#!/usr/bin/env python3
"""Writes the placeholder art (one solid shape per PNG) and the short alert tones (sine WAVs) under src/main/res."""
import math, os, struct, sys, wave, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res')
N = 48

# name: (shape, colour)
DRAWABLES = {
    'tracking_icon': ('circle', '1E88E5'), 'history_tab_icon': ('square', '8E24AA'),
    'alerts_tab_icon': ('tri_up', 'FB8C00'), 'report_tab_icon': ('diamond', '00897B'),
    'start_icon': ('circle', '43A047'), 'idel_icon': ('circle', 'FDD835'), 'moving_icon': ('tri_right', '1E88E5'),
    'stoped_icon': ('square', 'E53935'), 'all_icon': ('diamond', '757575'),
    'arrow': ('tri_right', '9E9E9E'), 'back_arrow': ('tri_left', 'FFFFFF'), 'side_drawer': ('bars', 'FFFFFF'),
    'car_state_bg_green': ('circle', '43A047'), 'car_state_bg_red': ('circle', 'E53935'),
    'core_tracking': ('circle', '1E88E5'), 'monitor_vehicle': ('square', '3949AB'), 'maintenance': ('diamond', '6D4C41'),
    'point_of_interest': ('tri_down', 'D81B60'), 'followup': ('tri_right', '00ACC1'), 'geo_fence': ('ring', '7CB342'),
    'ic_car_commond': ('diamond', 'FFC107'), 'refresh_icon': ('ring', 'FFFFFF'),
    'ic_name': ('circle', '90CAF9'), 'ic_phone': ('square', 'A5D6A7'), 'ic_email': ('diamond', 'FFCC80'), 'ic_web': ('ring', 'CE93D8'),
    'ic_menu_lang': ('circle', '1E88E5'), 'ic_menu_timezone': ('ring', '8E24AA'), 'ic_menu_speedmeter': ('tri_up', 'FB8C00'),
    'ic_menu_alarm': ('square', 'E53935'), 'ic_menu_alert': ('diamond', 'F9A825'), 'ic_menu_signout': ('tri_left', '546E7A'),
    'app_icon': ('circle', 'FFA000'), 'signout': ('square', 'C62828'), 'loading': ('ring', '9E9E9E'),
    'marker_blue': ('tri_down', '1E88E5'), 'marker_green': ('tri_down', '43A047'), 'marker_red': ('tri_down', 'E53935'),
}

# raw name: tone frequency in Hz
SOUNDS = {'one_': 440, 'two': 523, 'five': 587, 'eight': 659, 'nine': 698, 'twnty': 784, 'all_other': 880}


def inside(shape, x, y):
    c, r = N / 2.0, N / 2.0 - 3
    dx, dy = x + 0.5 - c, y + 0.5 - c
    if shape == 'circle':
        return dx * dx + dy * dy <= r * r
    if shape == 'ring':
        return (r - 8) ** 2 <= dx * dx + dy * dy <= r * r
    if shape == 'square':
        return abs(dx) <= r - 3 and abs(dy) <= r - 3
    if shape == 'diamond':
        return abs(dx) + abs(dy) <= r
    if shape == 'bars':
        return abs(dx) <= r - 3 and any(abs(dy - o) <= 3 for o in (-12, 0, 12))
    # triangles: the point is in the named direction
    u, v = {'tri_up': (-dy, dx), 'tri_down': (dy, dx), 'tri_left': (-dx, dy), 'tri_right': (dx, dy)}[shape]
    return -r <= u <= r and abs(v) <= (r - u) / 2.0


def png(path, shape, colour):
    rgb = bytes.fromhex(colour)
    rows = b''.join(b'\0' + b''.join(rgb + (b'\xff' if inside(shape, x, y) else b'\0') for x in range(N)) for y in range(N))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', N, N, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def tone(path, freq, rate=8000, secs=0.3):
    n = int(rate * secs)
    with wave.open(path, 'wb') as w:
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(rate)
        w.writeframes(bytes(int(128 + 100 * math.sin(2 * math.pi * freq * i / rate) * min(1, (n - i) / 400.0)) for i in range(n)))


if __name__ == '__main__':
    os.makedirs(os.path.join(RES, 'drawable'), exist_ok=True)
    os.makedirs(os.path.join(RES, 'raw'), exist_ok=True)
    for name, (shape, colour) in DRAWABLES.items():
        png(os.path.join(RES, 'drawable', name + '.png'), shape, colour)
    for name, freq in SOUNDS.items():
        tone(os.path.join(RES, 'raw', name + '.wav'), freq)
    sys.stdout.write('%d drawables, %d sounds\n' % (len(DRAWABLES), len(SOUNDS)))
