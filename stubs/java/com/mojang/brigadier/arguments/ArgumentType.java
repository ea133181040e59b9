// Stand-in for Brigadier's ArgumentType: reads one typed value from a command line.
package com.mojang.brigadier.arguments;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * Unlike Brigadier's ArgumentType, this stub has no getExamples.
 */
public interface ArgumentType<T> {
	T parse(StringReader reader) throws CommandSyntaxException;

	default <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		return Suggestions.empty();
	}
}
