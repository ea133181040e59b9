// Stand-in for Minecraft's Items (intermediary class_1802): the item kinds the mod names.
package net.minecraft;

public final class class_1802 {
	private class_1802() {
	}

	/** AIR. */
	public static final class_1792 field_8162 = new class_1792("air", "Air", 0f);
	/** NETHERITE_PICKAXE. */
	public static final class_1792 field_22024 = new class_1792("netherite_pickaxe", "Netherite Pickaxe", 9f);
	/** MUSIC_DISC_13. */
	public static final class_1792 field_8144 = disc("13");
	/** MUSIC_DISC_CAT. */
	public static final class_1792 field_8075 = disc("cat");
	/** MUSIC_DISC_BLOCKS. */
	public static final class_1792 field_8425 = disc("blocks");
	/** MUSIC_DISC_CHIRP. */
	public static final class_1792 field_8623 = disc("chirp");
	/** MUSIC_DISC_FAR. */
	public static final class_1792 field_8502 = disc("far");
	/** MUSIC_DISC_MALL. */
	public static final class_1792 field_8534 = disc("mall");
	/** MUSIC_DISC_MELLOHI. */
	public static final class_1792 field_8344 = disc("mellohi");
	/** MUSIC_DISC_STAL. */
	public static final class_1792 field_8834 = disc("stal");
	/** MUSIC_DISC_STRAD. */
	public static final class_1792 field_8065 = disc("strad");
	/** MUSIC_DISC_WARD. */
	public static final class_1792 field_8355 = disc("ward");
	/** MUSIC_DISC_11. */
	public static final class_1792 field_8731 = disc("11");
	/** MUSIC_DISC_WAIT. */
	public static final class_1792 field_8806 = disc("wait");
	/** MUSIC_DISC_OTHERSIDE. */
	public static final class_1792 field_35358 = disc("otherside");
	/** MUSIC_DISC_5. */
	public static final class_1792 field_38973 = disc("5");
	/** MUSIC_DISC_PIGSTEP. */
	public static final class_1792 field_23984 = disc("pigstep");
	/** MUSIC_DISC_RELIC. */
	public static final class_1792 field_44705 = disc("relic");
	/** MUSIC_DISC_CREATOR. */
	public static final class_1792 field_51628 = disc("creator");
	/** MUSIC_DISC_PRECIPICE. */
	public static final class_1792 field_51630 = disc("precipice");

	/**
	 * Minecraft's Items holds every item kind; this holds only those named here, each a plain item
	 * with a fixed name and pickaxe speed, and a disc carries no song.
	 */
	private static class_1792 disc(String name) {
		return new class_1792("music_disc_" + name, "Music Disc", 0f);
	}
}
