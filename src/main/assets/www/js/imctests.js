/*
 * Correction des questions de test.
 * Une question est du HTML simple :
 *  - cases à cocher / boutons radio : <input type="checkbox|radio" data-correct="1|0"/>
 *  - champs texte : <input type="text" data-answer="réponse|autre réponse"/>
 * validateTest() compte les réponses à donner (total = cases justes + champs texte) et les
 * réponses justes (score, moins une par case fausse cochée, jamais sous 0), puis appelle
 * Android.handleScore(score, total) ; l'appli ramène le score sur 20.
 */
function normalizeAnswer(s) {
	return s.replace(/\s+/g, ' ').replace(/^ | $/g, '').toLowerCase();
}

function markInput(input, ok) {
	var target = input.type == 'text' ? input : (input.parentNode || input);
	target.className += ok ? ' juste' : ' faux';
}

function validateTest() {
	var inputs = document.querySelectorAll('input[data-correct], input[data-answer]');
	var score = 0, total = 0, wrong = 0;
	for (var i = 0; i < inputs.length; i++) {
		var input = inputs[i];
		var answer = input.getAttribute('data-answer');
		if (answer != null) {
			var ok = false, answers = answer.split('|');
			for (var j = 0; j < answers.length; j++) {
				if (normalizeAnswer(answers[j]) == normalizeAnswer(input.value)) ok = true;
			}
			total++;
			if (ok) score++;
			markInput(input, ok);
		} else if (input.getAttribute('data-correct') == '1') {
			total++;
			if (input.checked) score++;
			markInput(input, true);
		} else if (input.checked) {
			wrong++;
			markInput(input, false);
		}
		input.disabled = true;
	}
	score = Math.max(0, score - wrong);
	if (window.Android) Android.handleScore(score, total);
	return score;
}

// Liens de lexique dans une question : <a href="lexicon:ID">
document.addEventListener('click', function (e) {
	var a = e.target;
	while (a && a.tagName != 'A') a = a.parentNode;
	var href = a ? a.getAttribute('href') : null;
	if (href && href.indexOf('lexicon:') == 0 && window.Android) {
		e.preventDefault();
		Android.goToLexicon(href.substring(8));
	}
}, true);

// Fin de saisie : l'appli remet le zoom initial
document.addEventListener('focusout', function (e) {
	if (e.target.type == 'text' && window.Android) Android.handleBlur();
}, true);
