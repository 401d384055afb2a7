-- dictionary.zip holds the database "dictionary" made from this file:
-- sqlite3 dictionary < dictionary.sql && zip dictionary.zip dictionary
CREATE TABLE categories (_id INTEGER PRIMARY KEY, parent_id INTEGER NOT NULL, name TEXT NOT NULL);
INSERT INTO categories VALUES (1, 0, 'Drugs'), (2, 0, 'Diseases'), (3, 1, 'Analgesics'), (4, 2, 'Infections');
CREATE TABLE items (_id INTEGER PRIMARY KEY, category_id INTEGER NOT NULL, name TEXT NOT NULL, url TEXT, content TEXT);
INSERT INTO items VALUES
  (1, 3, 'Aspirin', 'aspirin', 'Relieves pain and fever and thins the blood.'),
  (2, 3, 'Paracetamol', 'paracetamol', 'Relieves pain and fever.'),
  (3, 4, 'Influenza', 'influenza', 'A viral infection of the airways.'),
  (4, 2, 'Anaemia', 'anaemia', 'Too little haemoglobin in the blood.');
CREATE TABLE blocks (_id INTEGER PRIMARY KEY, item_id INTEGER NOT NULL, content TEXT NOT NULL);
INSERT INTO blocks VALUES (1, 1, 'Adults: 300 mg every 4 hours.'), (2, 3, 'Fever, cough, aching muscles.');
CREATE TABLE images (_id INTEGER PRIMARY KEY, item_id INTEGER NOT NULL, name TEXT NOT NULL);
INSERT INTO images VALUES (1, 1, 'aspirin_tablet.png'), (2, 1, 'aspirin_formula.png'), (3, 3, 'influenza_virus.png');
CREATE TABLE watch_later (_id INTEGER PRIMARY KEY, item_id INTEGER NOT NULL);
INSERT INTO watch_later VALUES (1, 3), (2, 4);
CREATE TABLE favorites (_id INTEGER PRIMARY KEY);
CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL);
