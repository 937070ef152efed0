/*
 * Stand-in for Sen's net.java.sen.Token (see StringTagger): a word of the
 * analysed text, which toString() gives as it stands in the text.
 */
package net.java.sen;

public class Token {

	private String surface;

	Token(String surface) {
		this.surface = surface;
	}

	public String toString() {
		return surface;
	}
}
