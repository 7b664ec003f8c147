-- Key 2 "weeds": a few common garden weeds, three normal features, no media.
DROP TABLE IF EXISTS entities;
DROP TABLE IF EXISTS features;
DROP TABLE IF EXISTS states;
DROP TABLE IF EXISTS entity_images;
DROP TABLE IF EXISTS feature_images;
DROP TABLE IF EXISTS state_images;
DROP TABLE IF EXISTS normal_scores;
DROP TABLE IF EXISTS numeric_scores;
CREATE TABLE entities (_id INTEGER PRIMARY KEY, name TEXT, other_name TEXT, entity_type INTEGER,
  has_images INTEGER, thumbnail_path TEXT, has_fact_sheet INTEGER, fact_sheet_path TEXT);
CREATE TABLE features (_id INTEGER PRIMARY KEY, name TEXT, feature_type INTEGER, units TEXT,
  has_images INTEGER, has_fact_sheet INTEGER, fact_sheet_path TEXT);
CREATE TABLE states (_id INTEGER PRIMARY KEY, feature_id INTEGER, name TEXT, has_images INTEGER,
  thumbnail_path TEXT, has_fact_sheet INTEGER, fact_sheet_path TEXT);
CREATE TABLE entity_images (_id INTEGER PRIMARY KEY, entity_id INTEGER, filename TEXT, caption TEXT);
CREATE TABLE feature_images (_id INTEGER PRIMARY KEY, feature_id INTEGER, filename TEXT, caption TEXT);
CREATE TABLE state_images (_id INTEGER PRIMARY KEY, state_id INTEGER, filename TEXT, caption TEXT);
CREATE TABLE normal_scores (_id INTEGER PRIMARY KEY, entity_id INTEGER, feature_id INTEGER,
  state_id INTEGER, value INTEGER);
CREATE TABLE numeric_scores (_id INTEGER PRIMARY KEY, entity_id INTEGER, feature_id INTEGER,
  value INTEGER, outside_min REAL, normal_min REAL, normal_max REAL, outside_max REAL);
INSERT INTO entities VALUES
(1, 'Bindweed', 'Convolvulus arvensis', 1, 0, NULL, 0, NULL),
(2, 'Chickweed', 'Stellaria media', 1, 0, NULL, 0, NULL),
(3, 'Dandelion', 'Taraxacum officinale', 1, 0, NULL, 0, NULL),
(4, 'Groundsel', 'Senecio vulgaris', 1, 0, NULL, 0, NULL),
(5, 'Stinging nettle', 'Urtica dioica', 1, 0, NULL, 0, NULL);
INSERT INTO features VALUES
(1, 'Flower colour', 1, NULL, 0, 0, NULL),
(2, 'Leaf shape', 1, NULL, 0, 0, NULL),
(3, 'Habit', 1, NULL, 0, 0, NULL);
INSERT INTO states VALUES
(1, 1, 'White', 0, NULL, 0, NULL),
(2, 1, 'Yellow', 0, NULL, 0, NULL),
(3, 1, 'Pink', 0, NULL, 0, NULL),
(4, 1, 'Green', 0, NULL, 0, NULL),
(5, 2, 'Arrow-shaped', 0, NULL, 0, NULL),
(6, 2, 'Oval', 0, NULL, 0, NULL),
(7, 2, 'Deeply lobed', 0, NULL, 0, NULL),
(8, 2, 'Toothed', 0, NULL, 0, NULL),
(9, 3, 'Climbing', 0, NULL, 0, NULL),
(10, 3, 'Flat rosette', 0, NULL, 0, NULL),
(11, 3, 'Upright', 0, NULL, 0, NULL),
(12, 3, 'Low and spreading', 0, NULL, 0, NULL);
INSERT INTO normal_scores VALUES
(1, 1, 1, 1, 1), (2, 1, 1, 3, 1), (3, 1, 2, 5, 1), (4, 1, 3, 9, 1),
(5, 2, 1, 1, 1), (6, 2, 2, 6, 1), (7, 2, 3, 12, 1),
(8, 3, 1, 2, 1), (9, 3, 2, 7, 1), (10, 3, 2, 8, 1), (11, 3, 3, 10, 1),
(12, 4, 1, 2, 1), (13, 4, 2, 7, 1), (14, 4, 2, 8, 2), (15, 4, 3, 11, 1),
(16, 5, 1, 4, 1), (17, 5, 2, 8, 1), (18, 5, 2, 6, 4), (19, 5, 3, 11, 1);
