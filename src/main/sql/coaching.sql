-- Base du coaching (coaching.db)
CREATE TABLE toc(imcdoc_id TEXT, toc_name TEXT, position INTEGER, title TEXT, content_id TEXT, content TEXT);
CREATE TABLE question(imcdoc_id TEXT, question_id TEXT, position INTEGER, content TEXT, why TEXT);
CREATE TABLE lexicon(imcdoc_id TEXT PRIMARY KEY, title TEXT);

INSERT INTO toc VALUES('coa_01', 'toc', 0, 'Bien dormir', '1', '<h1>Bien dormir</h1><p>Couche-toi à heure fixe la semaine de l''examen : le sommeil aide à retenir ce que tu as révisé.</p>');
INSERT INTO toc VALUES('coa_02', 'toc', 0, 'Organiser ses révisions', '1', '<h1>Organiser ses révisions</h1><p>Fais un planning : de courtes séances chaque jour valent mieux qu''une longue la veille.</p>');
INSERT INTO toc VALUES('coa_03', 'toc', 0, 'Gérer son stress', '1', '<h1>Gérer son stress</h1><p>Respire lentement quelques minutes avant l''épreuve et commence par l''exercice que tu préfères.</p>');
INSERT INTO toc VALUES('coa_04', 'toc', 0, 'Lire le sujet', '1', '<h1>Lire le sujet</h1><p>Lis tout le sujet avant d''écrire et souligne les mots importants des consignes.</p>');
