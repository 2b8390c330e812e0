-- Base de contenus des mathématiques (mat.db)
CREATE TABLE toc(imcdoc_id TEXT, toc_name TEXT, position INTEGER, title TEXT, content_id TEXT, content TEXT);
CREATE TABLE question(imcdoc_id TEXT, question_id TEXT, position INTEGER, content TEXT, why TEXT);
CREATE TABLE lexicon(imcdoc_id TEXT PRIMARY KEY, title TEXT);

-- Cours
INSERT INTO toc VALUES('mat_c01', 'toc', 0, 'Les fractions', '1', '<h1>Les fractions</h1><p>Pour additionner deux fractions, on les met au même dénominateur.</p><p>Exemple : 1/2 + 1/4 = 2/4 + 1/4 = 3/4.</p>');
INSERT INTO toc VALUES('mat_c02', 'toc', 0, 'Les puissances', '1', '<h1>Les puissances</h1><p>a<sup>n</sup> est le produit de n facteurs égaux à a.</p><p>Exemple : 2<sup>3</sup> = 2 × 2 × 2 = 8.</p>');
INSERT INTO toc VALUES('mat_c03', 'toc', 0, 'Le théorème de Pythagore', '1', '<h1>Le théorème de Pythagore</h1><p>Dans un triangle rectangle, le carré de l''hypoténuse est égal à la somme des carrés des deux autres côtés.</p>');
INSERT INTO toc VALUES('mat_c04', 'toc', 0, 'Le théorème de Thalès', '1', '<h1>Le théorème de Thalès</h1><p>Deux droites parallèles coupées par deux sécantes donnent des longueurs proportionnelles.</p>');

-- Méthodologie
INSERT INTO toc VALUES('mat_m01', 'toc', 0, 'Rédiger une démonstration', '1', '<h1>Rédiger une démonstration</h1><p>Écris les données, la propriété utilisée, puis la conclusion.</p>');
INSERT INTO toc VALUES('mat_m02', 'toc', 0, 'Présenter un calcul', '1', '<h1>Présenter un calcul</h1><p>Une étape par ligne, avec le signe égal au début de chaque ligne.</p>');
INSERT INTO toc VALUES('mat_m03', 'toc', 0, 'Vérifier un résultat', '1', '<h1>Vérifier un résultat</h1><p>Estime l''ordre de grandeur et vérifie l''unité du résultat.</p>');
INSERT INTO toc VALUES('mat_m04', 'toc', 0, 'Relire sa copie', '1', '<h1>Relire sa copie</h1><p>Garde cinq minutes à la fin pour relire les calculs et les phrases de réponse.</p>');

-- Tests
INSERT INTO question VALUES('mat_t01', 'mat_t01_q1', 0, '<p>Calcule : 1/2 + 1/4 = <input type="text" data-answer="3/4|0,75|0.75"/></p>', '<p>1/2 = 2/4, donc 2/4 + 1/4 = 3/4.</p>');
INSERT INTO question VALUES('mat_t01', 'mat_t01_q2', 1, '<p>Quelle fraction est égale à 2/4 ?</p><ul><li><label><input type="radio" name="r" data-correct="1"/> 1/2</label></li><li><label><input type="radio" name="r" data-correct="0"/> 2/8</label></li><li><label><input type="radio" name="r" data-correct="0"/> 4/2</label></li></ul>', '<p>On divise le numérateur et le dénominateur par 2 : 2/4 = 1/2.</p>');
INSERT INTO question VALUES('mat_t02', 'mat_t02_q1', 0, '<p>10<sup>3</sup> = <input type="text" data-answer="1000|1 000"/></p>', '<p>10 × 10 × 10 = 1000.</p>');
INSERT INTO question VALUES('mat_t02', 'mat_t02_q2', 1, '<p>Combien vaut 2<sup>4</sup> ?</p><ul><li><label><input type="radio" name="r" data-correct="0"/> 8</label></li><li><label><input type="radio" name="r" data-correct="1"/> 16</label></li></ul>', '<p>2 × 2 × 2 × 2 = 16.</p>');
INSERT INTO question VALUES('mat_t03', 'mat_t03_q1', 0, '<p>Un triangle rectangle a des côtés de l''angle droit de 3 cm et 4 cm. Son hypoténuse mesure (en cm) : <input type="text" data-answer="5"/></p>', '<p>3² + 4² = 9 + 16 = 25 et √25 = 5.</p>');
INSERT INTO question VALUES('mat_t03', 'mat_t03_q2', 1, '<p>Coche les triangles rectangles (longueurs des côtés).</p><ul><li><label><input type="checkbox" data-correct="1"/> 3 ; 4 ; 5</label></li><li><label><input type="checkbox" data-correct="1"/> 6 ; 8 ; 10</label></li><li><label><input type="checkbox" data-correct="0"/> 2 ; 3 ; 4</label></li></ul>', '<p>5² = 3² + 4² et 10² = 6² + 8², mais 4² ≠ 2² + 3².</p>');
