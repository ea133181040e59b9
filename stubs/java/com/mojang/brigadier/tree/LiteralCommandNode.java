// Stand-in for Brigadier's LiteralCommandNode: a fixed word of a command.
package com.mojang.brigadier.tree;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class LiteralCommandNode<S> extends CommandNode<S> {
	private final String literal;

	/**
	 * As with ArgumentCommandNode here, no redirect target, redirect modifier or fork flag is
	 * taken, unlike Brigadier's constructor.
	 */
	public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
		super(command, requirement);
		this.literal = literal;
	}

	public String getLiteral() {
		return literal;
	}

	@Override
	public String getName() {
		return literal;
	}

	@Override
	public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
		int start = reader.getCursor();
		int end = start + literal.length();
		// The word must match in full and end at a space or at the end of the input.
		if (reader.canRead(literal.length()) && reader.getString().startsWith(literal, start)
				&& (end == reader.getTotalLength() || reader.getString().charAt(end) == ' ')) {
			reader.setCursor(end);
			contextBuilder.withNode(this, StringRange.between(start, end));
			return;
		}
		throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.literalIncorrect().createWithContext(reader, literal);
	}

	@Override
	public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		if (literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
			return builder.suggest(literal).buildFuture();
		}
		return Suggestions.empty();
	}

	@Override
	public String toString() {
		return "<literal " + literal + ">";
	}
}
