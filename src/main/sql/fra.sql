-- Base de contenus du français (fra.db)
CREATE TABLE toc(imcdoc_id TEXT, toc_name TEXT, position INTEGER, title TEXT, content_id TEXT, content TEXT);
CREATE TABLE question(imcdoc_id TEXT, question_id TEXT, position INTEGER, content TEXT, why TEXT);
CREATE TABLE lexicon(imcdoc_id TEXT PRIMARY KEY, title TEXT);

-- Cours
INSERT INTO toc VALUES('fra_c01', 'toc', 0, 'La phrase', '1', '<h1>La phrase</h1><p>Une phrase commence par une majuscule et se termine par un point. Elle s''organise autour d''un <a href="lexicon:fra_lex_verbe">verbe</a> et de son <a href="lexicon:fra_lex_sujet">sujet</a>.</p><p>Exemple : <em>Le chat dort.</em></p>');
INSERT INTO toc VALUES('fra_c02', 'toc', 0, 'Le verbe', '1', '<h1>Le verbe</h1><p>Le verbe exprime une action ou un état. Il se conjugue : sa forme change selon le temps et la personne.</p><p>Exemple : <em>je chante, nous chantons.</em></p>');
INSERT INTO toc VALUES('fra_c03', 'toc', 0, 'Les accords', '1', '<h1>Les accords</h1><p>L''<a href="lexicon:fra_lex_adjectif">adjectif</a> s''accorde en genre et en nombre avec le nom qu''il qualifie.</p><p>Exemple : <em>des fleurs jolies.</em></p>');
INSERT INTO toc VALUES('fra_c04', 'toc', 0, 'Les homophones', '1', '<h1>Les homophones</h1><p><strong>a</strong> (verbe avoir) se remplace par <em>avait</em> ; <strong>à</strong> (préposition) ne se remplace pas.</p><p>Exemple : <em>Il a un vélo. Il va à l''école.</em></p>');

-- Lexique
INSERT INTO lexicon VALUES('fra_lex_adjectif', 'Adjectif');
INSERT INTO lexicon VALUES('fra_lex_adverbe', 'Adverbe');
INSERT INTO lexicon VALUES('fra_lex_complement', 'Complément');
INSERT INTO lexicon VALUES('fra_lex_sujet', 'Sujet');
INSERT INTO lexicon VALUES('fra_lex_verbe', 'Verbe');
INSERT INTO toc VALUES('fra_lex_adjectif', 'toc', 0, 'Adjectif', '1', '<h1>Adjectif</h1><p>Mot qui précise le nom : <em>un ciel bleu</em>.</p>');
INSERT INTO toc VALUES('fra_lex_adverbe', 'toc', 0, 'Adverbe', '1', '<h1>Adverbe</h1><p>Mot invariable qui modifie le sens d''un <a href="lexicon:fra_lex_verbe">verbe</a> : <em>il court vite</em>.</p>');
INSERT INTO toc VALUES('fra_lex_complement', 'toc', 0, 'Complément', '1', '<h1>Complément</h1><p>Groupe de mots qui complète le sens d''un autre : <em>il mange <u>une pomme</u></em>.</p>');
INSERT INTO toc VALUES('fra_lex_sujet', 'toc', 0, 'Sujet', '1', '<h1>Sujet</h1><p>Il indique qui fait l''action du <a href="lexicon:fra_lex_verbe">verbe</a> : <em><u>Paul</u> chante</em>.</p>');
INSERT INTO toc VALUES('fra_lex_verbe', 'toc', 0, 'Verbe', '1', '<h1>Verbe</h1><p>Mot qui exprime une action ou un état et qui se conjugue.</p>');

-- Dictées : le texte (toc) et les deux clips (tocClip 0 lecture, 1 dictée)
INSERT INTO toc VALUES('fra_d01', 'toc', 0, 'La forêt en hiver', '1', '<h1>La forêt en hiver</h1><p>La neige recouvre les branches. Les oiseaux se sont tus et le vent froid souffle entre les arbres.</p>');
INSERT INTO toc VALUES('fra_d01', 'tocClip', 0, 'Lecture du texte', 'fra_d01_lecture', NULL);
INSERT INTO toc VALUES('fra_d01', 'tocClip', 1, 'Dictée', 'fra_d01_dictee', NULL);
INSERT INTO toc VALUES('fra_d02', 'toc', 0, 'Le marché du matin', '1', '<h1>Le marché du matin</h1><p>Dès l''aube, les marchands installent leurs étals. Les fruits brillent et les clients arrivent déjà.</p>');
INSERT INTO toc VALUES('fra_d02', 'tocClip', 0, 'Lecture du texte', 'fra_d02_lecture', NULL);
INSERT INTO toc VALUES('fra_d02', 'tocClip', 1, 'Dictée', 'fra_d02_dictee', NULL);

-- Tests : data-correct="1|0" sur les cases, data-answer="a|b" sur les champs texte (lu par js/imctests.js)
INSERT INTO question VALUES('fra_t01', 'fra_t01_q1', 0, '<p>Quel mot est un <a href="lexicon:fra_lex_verbe">verbe</a> ?</p><ul><li><label><input type="radio" name="r" data-correct="0"/> maison</label></li><li><label><input type="radio" name="r" data-correct="1"/> chanter</label></li><li><label><input type="radio" name="r" data-correct="0"/> rapide</label></li></ul>', '<p><em>Chanter</em> est un verbe : il se conjugue (je chante).</p>');
INSERT INTO question VALUES('fra_t01', 'fra_t01_q2', 1, '<p>Coche les adjectifs.</p><ul><li><label><input type="checkbox" data-correct="1"/> grand</label></li><li><label><input type="checkbox" data-correct="0"/> courir</label></li><li><label><input type="checkbox" data-correct="1"/> bleu</label></li></ul>', '<p><em>Grand</em> et <em>bleu</em> précisent un nom : ce sont des adjectifs.</p>');
INSERT INTO question VALUES('fra_t01', 'fra_t01_q3', 2, '<p>Trouve le sujet : <em>Le chien aboie.</em></p><p><input type="text" data-answer="le chien|chien"/></p>', '<p>Qui aboie ? <em>Le chien</em> : c''est le sujet.</p>');
INSERT INTO question VALUES('fra_t02', 'fra_t02_q1', 0, '<p>Accorde l''adjectif : des robes (joli) <input type="text" data-answer="jolies"/></p>', '<p><em>Robes</em> est féminin pluriel : <em>jolies</em>.</p>');
INSERT INTO question VALUES('fra_t02', 'fra_t02_q2', 1, '<p>Il va ... l''école.</p><ul><li><label><input type="radio" name="r" data-correct="0"/> a</label></li><li><label><input type="radio" name="r" data-correct="1"/> à</label></li></ul>', '<p>On ne peut pas dire « il va avait l''école » : c''est <em>à</em>.</p>');
