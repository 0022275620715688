# Strings per /TEXT pack (0 = menus, 1 = race, 2 = loading). Pack p, index i = the string that
# GameCanvas.getString(i) returns after loadTextPack("/TEXT", p). Meanings follow where each id
# is drawn (notes/data.md section 5). Ids the game never draws get a single space.
# Lines inside one string are split with '\n' and kept to at most 20 characters (132-pixel screen).

BIKES = ['Rookie 125', 'Street 125', 'Sport 250', 'Racer 250', 'Tourer 400', 'Sprint 400',
         'Turbo 600', 'Strike 600', 'Storm 750', 'Bolt 750', 'Fury 900', 'Flash 900',
         'Titan 1000', 'Rocket 1000']
TRACKS = ['Green Valley', 'Desert Run', 'Coast Road', 'Forest Ring', 'Night City',
          'Snow Pass', 'Red Canyon', 'Lakeside', 'Grand Circuit']
RIDERS = ['Alex', 'Ben', 'Carla', 'Dan', 'Eva', 'Finn', 'Gina', 'Hugo', 'Iris', 'Jack',
          'Kim', 'Leo', 'Mia', 'Nick']

# track-select and records pages: the info string of track t is id TRACK_INFO_ID[t]
TRACK_INFO_ID = [119, 120, 125, 122, 127, 123, 126, 124, 121]

P0 = {
    0: 'Single race', 1: 'Championship', 2: 'Time trial', 3: 'Options', 4: 'Help', 5: 'About',
    6: 'Exit',
    21: 'Top speed', 22: 'Acceleration', 23: 'Handling', 24: 'Select track', 25: 'Best time',
    35: 'Locked',
    60: 'Standings', 61: 'Qualifying', 62: 'Race',          # championship hub pages 0, 1, 2
    63: 'Left/right: steer.\nUp: speed up.\nDown: slow down.\nF1: pause.\nF2: back.',
    64: 'Ride all 9 tracks.\nPoints for every\nplace. Most points\nwins the title.',
    65: 'Ride alone against\nthe clock and beat\nthe best time.',
    67: 'Enable sound?', 68: 'No', 69: 'Yes', 70: 'Press any key',
    71: 'st', 72: 'Are you sure?', 73: 'rd', 74: 'th',
    77: 'Sound: ', 78: 'Erase all records?', 79: 'Yes', 80: 'No', 81: 'Reset records',
    83: 'Easy', 84: 'Normal', 85: 'Hard', 86: 'On', 87: 'Off',
    91: 'One race of 3 laps\nagainst 13 riders.\nWin to unlock new\nbikes and tracks.',
    92: 'Select bike', 93: 'Bike info', 94: 'Stats', 97: 'More games', 99: 'Record:', 100: 'Length:', 101: 'Difficulty',
    102: 'Progress', 103: 'Rider', 104: 'Pos', 105: 'Pts',
    115: 'Controls', 116: 'Main menu',
    117: 'Motorbike Racing\nVersion x.x.x\n\nRace 14 bikes on\n9 tracks against\n13 rivals.',
    118: 'Win races to unlock\nnew bikes and new\ntracks. Best times\nare saved.\n\n'
         'Keys: arrows ride,\nF1 pause or OK,\nF2 back.',
}
for i, n in enumerate(BIKES):
    P0[7 + i] = n
for i, n in enumerate(TRACKS):
    P0[26 + i] = n

P1 = {
    3: 'Resume', 4: 'Controls', 5: 'Sound: ', 7: 'Restart', 8: 'Main menu', 9: 'Exit game',
    10: 'Off', 14: 'On', 15: 'Are you sure?', 16: 'No', 17: 'Yes', 20: 'Race over',
    24: 'LAP', 25: 'RACE',                    # HUD rows: current lap time (y 164), race time (y 171)
    26: 'POS', 28: 'LAP', 38: 'Restart race?',
    54: 'New track unlocked', 55: 'You won!', 56: 'Arrows: ride', 57: 'New bike unlocked', 58: 'Get ready',
    60: 'st', 61: 'nd', 62: 'rd', 63: 'th', 64: 'Final lap!', 65: 'Results', 66: 'Rider',
    67: 'Pos', 68: 'Standings', 69: 'Pts', 70: 'Press any key', 71: 'st', 72: 'nd', 73: 'rd',
    74: 'th', 75: 'Try again!', 76: 'Not this time',
}
for i, n in enumerate(TRACKS):
    P1[29 + i] = n
for i, n in enumerate(RIDERS):
    P1[39 + i] = n
# The reward screen after a won single race (state 63) draws the race-pack id that
# Actor.pickRewardCar returns: the name of the new bike, at 77 + its index.
for i, n in enumerate(BIKES):
    assert 77 + i not in P1
    P1[77 + i] = n

P2 = {4: 'Loading...'}

PACKS = [P0, P1, P2]
