-- Trophées (trophies.db) ; subject_id et percent seulement pour les trophées de matière
CREATE TABLE trophy(id INTEGER PRIMARY KEY, name TEXT, description TEXT, picto_prefix TEXT, unlocked INTEGER DEFAULT 0, subject_id TEXT, percent INTEGER);

INSERT INTO trophy(id, name, description, picto_prefix) VALUES(1, 'Premiers pas', 'Passer 20 minutes dans l''appli.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(2, 'Studieux', 'Passer 40 minutes dans l''appli.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(3, 'Fidèle', 'Lancer l''appli pour la 20e fois.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(4, 'Le retour', 'Revenir dans l''appli après 21 jours d''absence.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(5, 'Accro', 'Lancer l''appli 5 fois dans la même journée.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(6, 'Oiseau de nuit', 'Ouvrir l''appli entre minuit et 3 h.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(7, 'Lève-tôt', 'Ouvrir l''appli entre 6 h et 8 h.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(8, 'Sprint', 'Finir une révision de 5 minutes avec au moins un test.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(9, 'Sprint parfait', 'Finir une révision de 5 minutes avec tous ses tests à 20/20.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(10, 'Marathon', 'Finir une révision de 20 minutes avec au moins un test.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(11, 'Marathon parfait', 'Finir une révision de 20 minutes avec tous ses tests à 20/20.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(14, 'Mélomane', 'Écouter 5 sons en entier.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(16, 'Zéro pointé', 'Obtenir 0/20 à un test.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(17, 'Sans faute', 'Obtenir 20/20 à un test.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(18, 'Champion', 'Obtenir 20/20 à 5 tests.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix) VALUES(19, 'Tout bon', 'Finir tous les tests d''une rubrique sans aucune note sous la moyenne.', 'trophy');
INSERT INTO trophy(id, name, description, picto_prefix, subject_id, percent) VALUES(22, 'Français à moitié', 'Faire la moitié du programme de français.', 'trophy', 'fra', 50);
INSERT INTO trophy(id, name, description, picto_prefix, subject_id, percent) VALUES(23, 'Maths à moitié', 'Faire la moitié du programme de mathématiques.', 'trophy', 'mat', 50);
