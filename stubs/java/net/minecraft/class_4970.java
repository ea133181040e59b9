// Stand-in for Minecraft's AbstractBlock (intermediary class_4970): a block kind's hardness and tool needs, and its
// state (class_4971), whose break progress per tick is the target of ripdeepslate's mixin.
package net.minecraft;

public abstract class class_4970 {
	/** Seconds-scale hardness; negative means unbreakable. */
	final float hardness;
	/** Whether a pickaxe is the right tool and is needed for drops. */
	final boolean pickaxe;

	protected class_4970(float hardness, boolean pickaxe) {
		this.hardness = hardness;
		this.pickaxe = pickaxe;
	}

	/** AbstractBlockState. */
	public abstract static class class_4971 {
		private final class_2248 block;

		protected class_4971(class_2248 block) {
			this.block = block;
		}

		/** getBlock. */
		public class_2248 method_26204() {
			return block;
		}

		/** isOf. */
		public boolean method_27852(class_2248 block) {
			return this.block == block;
		}

		/** isAir. */
		public boolean method_26215() {
			return block == class_2246.field_10124;
		}

		/** getHardness. */
		public float method_26214(class_1922 world, class_2338 pos) {
			return block.hardness;
		}

		/**
		 * calcBlockBreakingDelta: the share of the block broken per tick, the main-hand tool's speed over the hardness,
		 * divided by 30 when the player can harvest the block and by 100 when not.
		 */
		public float method_26165(class_1657 player, class_1922 world, class_2338 pos) {
			float hardness = method_26214(world, pos);
			if (hardness < 0f) {
				return 0f;
			}
			if (hardness == 0f) {
				return 1f;
			}
			float toolSpeed = player.method_6047().method_7909().pickaxeSpeed;
			boolean suitable = block.pickaxe && toolSpeed > 0f;
			float speed = suitable ? toolSpeed : 1f;
			boolean harvest = !block.pickaxe || suitable;
			return speed / hardness / (harvest ? 30f : 100f);
		}
	}
}
