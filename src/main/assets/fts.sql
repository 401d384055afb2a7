-- fts.zip holds the full-text index "fts" (FTS4, docid = items._id) made from this file:
-- sqlite3 fts < fts.sql && zip fts.zip fts
CREATE VIRTUAL TABLE texts USING fts4(content);
INSERT INTO texts (docid, content) VALUES
  (1, 'Relieves pain and fever and thins the blood.'),
  (2, 'Relieves pain and fever.'),
  (3, 'A viral infection of the airways.'),
  (4, 'Too little haemoglobin in the blood.');
