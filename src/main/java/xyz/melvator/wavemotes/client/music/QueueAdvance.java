package xyz.melvator.wavemotes.client.music;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One queue advance: either this track starts or it is handed back to the queue. */
@Environment(EnvType.CLIENT)
public final class QueueAdvance {

	private QueueAdvance() {}

	@FunctionalInterface
	@Environment(EnvType.CLIENT)
	public interface Resolve {
		Track apply(Track track) throws Exception;
	}

	@FunctionalInterface
	@Environment(EnvType.CLIENT)
	public interface Load<A> {
		A apply(Track track) throws Exception;
	}

	@FunctionalInterface
	@Environment(EnvType.CLIENT)
	public interface Start<A> {
		void accept(Track track, A audio) throws Exception;
	}

	/** Start only after the resolver and the audio load succeed, and only while still current. */
	public static <A> void run(
			final Track requested,
			final Resolve resolve,
			final Load<A> load,
			final Start<A> start,
			final java.util.function.BooleanSupplier current,
			final java.util.function.Consumer<Track> restore,
			final java.util.function.Consumer<Exception> failed) {
		try {
			final Track ready = resolve.apply(requested);

			// Checked after each slow step. A superseded track neither starts nor goes back to the
			// queue.
			if (!current.getAsBoolean()) return;

			final A audio = load.apply(ready);

			if (current.getAsBoolean()) start.accept(ready, audio);
		} catch (final Exception error) {
			// A failure in resolve, load or start puts back the requested track, not the resolved
			// one, and only while still current.
			if (current.getAsBoolean()) {
				restore.accept(requested);

				failed.accept(error);
			}
		}
	}
}
