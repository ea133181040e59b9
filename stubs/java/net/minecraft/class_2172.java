// Stand-in for Minecraft's CommandSource (intermediary class_2172): the completion helper commands use.
package net.minecraft;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface class_2172 {
	/** suggestMatching: the candidates that start with the typed text, or whose part after an '_' does. */
	static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) {
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (String candidate : candidates) {
			if (shouldSuggest(remaining, candidate.toLowerCase(Locale.ROOT))) {
				builder.suggest(candidate);
			}
		}
		return builder.buildFuture();
	}

	private static boolean shouldSuggest(String remaining, String candidate) {
		for (int i = 0; !candidate.startsWith(remaining, i); i++) {
			i = candidate.indexOf('_', i);
			if (i < 0) {
				return false;
			}
		}
		return true;
	}
}
