/*
 * Stand-in for Sen's net.java.sen.StringTagger: Sen is served by no package
 * registry, so this hands the morphological analysis on to Kuromoji (ipadic).
 * Only the members that sepr calls are here.
 */
package net.java.sen;

import java.util.List;

import com.atilika.kuromoji.ipadic.Tokenizer;

public class StringTagger {

	private static StringTagger instance;

	private Tokenizer tokenizer = new Tokenizer();

	public static synchronized StringTagger getInstance() {
		if (instance == null) {
			instance = new StringTagger();
		}
		return instance;
	}

	// one Token for each Kuromoji token, in order
	public Token[] analyze(String text) {
		List<com.atilika.kuromoji.ipadic.Token> tokens = tokenizer.tokenize(text);
		Token[] result = new Token[tokens.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Token(tokens.get(i).getSurface());
		}
		return result;
	}
}
