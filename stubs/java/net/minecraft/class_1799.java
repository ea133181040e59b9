// Stand-in for Minecraft's ItemStack (intermediary class_1799): a count of one item.
package net.minecraft;

public final class class_1799 {
	/** EMPTY. */
	public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

	private final class_1792 item;
	/**
	 * Final here: the count never changes, unlike Minecraft's stack, which has setCount and
	 * decrement.
	 */
	private final int count;

	public class_1799(class_1792 item) {
		this(item, 1);
	}

	public class_1799(class_1792 item, int count) {
		this.item = item;
		this.count = count;
	}

	/** getItem. */
	public class_1792 method_7909() {
		return isEmpty() ? class_1802.field_8162 : item;
	}

	/** isEmpty. */
	public boolean method_7960() {
		return isEmpty();
	}

	private boolean isEmpty() {
		return item == class_1802.field_8162 || count <= 0;
	}

	/** getCount. */
	public int method_7947() {
		return isEmpty() ? 0 : count;
	}

	/** getName. */
	public class_2561 method_7964() {
		return method_7909().method_7848();
	}

	/** isOf. */
	public boolean method_31574(class_1792 item) {
		return method_7909() == item;
	}

	@Override
	public String toString() {
		return method_7947() + " " + method_7909();
	}
}
