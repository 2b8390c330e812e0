/*
 * Script des pages (cours, méthodologie, lexique, dictées).
 * ImcdocTools.parseJdocLinkLexicon fait de chaque lien <a href="lexicon:ID"> un lien
 * javascript:goToLexicon('ID') ; l'appli ouvre alors la page du lexique.
 */
function goToLexicon(id) {
	// la page de dictée n'a pas d'objet Android
	if (window.Android) Android.goToLexicon(id);
}
