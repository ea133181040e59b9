// Stand-in for Minecraft's LanguageManager (intermediary class_1076): the selected language code (en_us here, the only
// language the Language stand-in loads).
package net.minecraft;

public class class_1076 {
	private final String language;

	public class_1076(String language) {
		this.language = language;
	}

	/** getLanguage. */
	public String method_4669() {
		return language;
	}
}
