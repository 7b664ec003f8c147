-- Key 1 "garden_pests": common pests of vegetable gardens.
-- Normal score values: 1 present, 2 rare, 4 uncertain, 8/16 present/rare by misinterpretation;
-- numeric: 1 range, 4 uncertain, 8 range by misinterpretation.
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
(1, 'APHIDS', NULL, 2, 0, NULL, 0, NULL),
(2, 'BEETLES Flea beetle', 'Phyllotreta spp.', 1, 0, NULL, 0, NULL),
(3, 'Black bean aphid', 'Aphis fabae', 1, 1, 'black_bean_aphid.png', 1, 'black_bean_aphid.htm'),
(4, 'Cabbage aphid', 'Brevicoryne brassicae', 1, 0, NULL, 0, NULL),
(5, 'Cabbage white butterfly', 'Pieris rapae', 1, 1, 'cabbage_white.png', 1, 'cabbage_white.htm'),
(6, 'Carrot fly', 'Psila rosae', 1, 0, NULL, 1, 'carrot_fly.htm'),
(7, 'Colorado potato beetle', 'Leptinotarsa decemlineata', 1, 1, 'colorado_beetle.png', 1, 'colorado_beetle.htm'),
(8, 'Cutworm', 'Agrotis segetum', 1, 0, NULL, 0, NULL),
(9, 'Melon aphid', 'Aphis gossypii var. minor', 1, 0, NULL, 0, NULL),
(10, 'Slug', 'Deroceras reticulatum', 1, 1, 'slug.png', 0, NULL);
INSERT INTO entity_images VALUES
(1, 3, 'black_bean_aphid.png', 'colony on a bean stem'),
(2, 5, 'cabbage_white.png', 'adult butterfly'),
(3, 5, 'cabbage_white_larva.png', 'caterpillar'),
(4, 7, 'colorado_beetle.png', 'adult beetle'),
(5, 10, 'slug.png', 'grey field slug');
INSERT INTO features VALUES
(1, 'Appearance', 3, NULL, 0, 0, NULL),
(2, 'Body form', 1, NULL, 0, 0, NULL),
(3, 'Colour', 1, NULL, 0, 0, NULL),
(4, 'Body length', 2, 'mm', 1, 1, 'body_length.htm'),
(5, 'Damage', 3, NULL, 0, 0, NULL),
(6, 'Damage type', 1, NULL, 0, 0, NULL),
(7, 'Host plant', 1, NULL, 0, 0, NULL);
INSERT INTO feature_images VALUES
(1, 4, 'body_length.png', 'measure from head to tail');
INSERT INTO states VALUES
(1, 2, 'Soft, pear-shaped body', 1, 'form_soft.png', 1, 'form_soft.htm'),
(2, 2, 'Hard, shiny body', 1, 'form_hard.png', 0, NULL),
(3, 2, 'Caterpillar or maggot', 0, NULL, 0, NULL),
(4, 2, 'Slimy, no legs', 0, NULL, 0, NULL),
(5, 3, 'Green', 0, NULL, 0, NULL),
(6, 3, 'Black or dark', 0, NULL, 0, NULL),
(7, 3, 'Yellow or orange', 0, NULL, 0, NULL),
(8, 3, 'Grey or brown', 0, NULL, 0, NULL),
(9, 6, 'Holes in leaves', 0, NULL, 0, NULL),
(10, 6, 'Curled, sticky leaves', 0, NULL, 0, NULL),
(11, 6, 'Tunnels in roots', 0, NULL, 0, NULL),
(12, 6, 'Stems cut at soil level', 0, NULL, 0, NULL),
(13, 7, 'Brassicas', 0, NULL, 0, NULL),
(14, 7, 'Beans', 0, NULL, 0, NULL),
(15, 7, 'Carrots', 0, NULL, 0, NULL),
(16, 7, 'Potatoes', 0, NULL, 0, NULL),
(17, 7, 'Cucurbits', 0, NULL, 0, NULL);
INSERT INTO state_images VALUES
(1, 1, 'form_soft.png', 'aphid'),
(2, 2, 'form_hard.png', 'beetle');
INSERT INTO normal_scores VALUES
(1, 2, 2, 2, 1),
(2, 2, 3, 5, 8),
(3, 2, 3, 6, 1),
(4, 2, 3, 7, 2),
(5, 2, 6, 9, 1),
(6, 2, 7, 13, 1),
(7, 3, 2, 1, 1),
(8, 3, 3, 6, 1),
(9, 3, 6, 10, 1),
(10, 3, 7, 14, 1),
(11, 3, 7, 16, 2),
(12, 4, 2, 1, 1),
(13, 4, 3, 5, 8),
(14, 4, 3, 8, 1),
(15, 4, 6, 10, 1),
(16, 4, 7, 13, 1),
(17, 5, 2, 3, 1),
(18, 5, 3, 5, 1),
(19, 5, 3, 7, 16),
(20, 5, 6, 9, 1),
(21, 5, 7, 13, 1),
(22, 6, 2, 3, 1),
(23, 6, 2, 4, 16),
(24, 6, 3, 7, 1),
(25, 6, 6, 11, 1),
(26, 6, 7, 15, 1),
(27, 7, 2, 2, 1),
(28, 7, 2, 3, 4),
(29, 7, 3, 7, 1),
(30, 7, 6, 9, 1),
(31, 7, 7, 16, 1),
(32, 8, 2, 3, 1),
(33, 8, 3, 5, 2),
(34, 8, 3, 8, 1),
(35, 8, 6, 9, 2),
(36, 8, 6, 12, 1),
(37, 8, 7, 13, 1),
(38, 8, 7, 15, 1),
(39, 8, 7, 16, 1),
(40, 9, 2, 1, 1),
(41, 9, 3, 5, 1),
(42, 9, 3, 6, 2),
(43, 9, 3, 7, 2),
(44, 9, 6, 10, 1),
(45, 9, 7, 14, 2),
(46, 9, 7, 17, 1),
(47, 10, 2, 4, 1),
(48, 10, 3, 6, 1),
(49, 10, 3, 8, 1),
(50, 10, 6, 9, 1),
(51, 10, 6, 12, 4),
(52, 10, 7, 13, 1),
(53, 10, 7, 14, 1),
(54, 10, 7, 16, 1),
(55, 10, 7, 17, 2);
INSERT INTO numeric_scores VALUES
(1, 2, 4, 1, 1.5, 2, 3, 4),
(2, 3, 4, 1, 1.5, 1.5, 2.5, 2.5),
(3, 4, 4, 1, 1.5, 1.8, 2.6, 3),
(4, 5, 4, 1, 15, 20, 30, 35),
(5, 6, 4, 8, 5, 6, 9, 10),
(6, 7, 4, 1, 8, 9, 11, 12),
(7, 8, 4, 1, 25, 30, 45, 50),
(8, 9, 4, 1, 1, 1.2, 1.8, 2),
(9, 10, 4, 4, 20, 25, 50, 60);
