package com.andreabaccega.analyticsbridge;

/**
 * Classe di utilità per generare i vari
 * parametri di analytics.
 *
 */
public class Utils {
	/**
	 * @return un numero Random non negativo fino a 2147483647
	 */
	public static long generate32bitRandom(){
		// Math.random() is in [0,1), so the rounded result is 0..2147483647 and always fits an
		// int.
		return  Math.round(Math.random() * Integer.MAX_VALUE);
	}

	/**
	 * @param varString Variabile dalla quale creare l'hash (i.e. un pagetitle o il domain)
	 * @return un hash intero
	 */
	public static int generateHash(String varString){
		// Null returns 1. Other strings are folded from the last character to the first.
		int hash = 1;
		if (varString == null || varString == "") return hash;
		hash = 0;
		for (int pos = varString.length()-1; pos >= 0; --pos) {
			int current = varString.charAt(pos);
			hash = ((hash << 6) & 268435455) + current + (current << 14);
			int leftMost7 = hash & 266338304;
			if (leftMost7 != 0) hash ^= leftMost7 >> 21;
		}

		return hash;
	}

	/**
	 * @param pageTitle un titolo - verrà convertito in un url
	 * @return l'url modificato
	 */
	public static String generateUrlFromTitle(String pageTitle) {
		// Example: "Hello  World!" becomes "hello-world". Only plain spaces become dashes; other
		// whitespace passes the filter unchanged.
		String pageUrl = pageTitle.toLowerCase();
		pageUrl = pageUrl.replaceAll("[^a-z0-9\\-\\s]", ""); // remove invalid http characters
		pageUrl = pageUrl.replaceAll(" ", "-");  // replace ' ' with '-'
		pageUrl = pageUrl.replaceAll("-{2,}", "-");  // remove doubles
		return pageUrl;
	}

	public static int getDomainHash(String domain){
		// Unlike generateHash, null or empty input gives 0 here.
		if(domain == null || domain.length() == 0)
			return 0;
		else
			return generateHash(domain);
	}
}
