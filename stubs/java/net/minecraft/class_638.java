// Stand-in for Minecraft's ClientWorld (intermediary class_638): the world the client sees; no chunks reach the stand-in
// client, so every position holds air.
package net.minecraft;

public class class_638 implements class_1922 {
	@Override
	public class_2680 method_8320(class_2338 pos) {
		return class_2246.field_10124.method_9564();
	}
}
