// Stand-in for Minecraft's MatrixStack (intermediary class_4587): a stack of JOML transforms; nothing is drawn with it here.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
	private final Deque<class_4665> stack = new ArrayDeque<>();

	public class_4587() {
		stack.addLast(new class_4665(new Matrix4f(), new Matrix3f()));
	}

	/** translate(float, float, float). */
	public void method_46416(float x, float y, float z) {
		stack.getLast().positionMatrix.translate(x, y, z);
	}

	/** translate(double, double, double). */
	public void method_22904(double x, double y, double z) {
		method_46416((float) x, (float) y, (float) z);
	}

	/** scale. */
	public void method_22905(float x, float y, float z) {
		class_4665 entry = stack.getLast();
		// The normal matrix takes the plain inverse scale, so scale(2,2,2) halves it, while the
		// game leaves it unchanged for an equal positive scale on every axis.
		entry.positionMatrix.scale(x, y, z);
		if (x != 0 && y != 0 && z != 0) entry.normalMatrix.scale(1 / x, 1 / y, 1 / z);
	}

	/** multiply(Quaternionf). */
	public void method_22907(Quaternionf rotation) {
		class_4665 entry = stack.getLast();
		entry.positionMatrix.rotate(rotation);
		entry.normalMatrix.rotate(rotation);
	}

	/** push. */
	public void method_22903() {
		class_4665 top = stack.getLast();
		stack.addLast(new class_4665(new Matrix4f(top.positionMatrix), new Matrix3f(top.normalMatrix)));
	}

	/** pop. */
	public void method_22909() {
		if (stack.size() <= 1) throw new IllegalStateException("Pose stack is empty");
		stack.removeLast();
	}

	/** peek. */
	public class_4665 method_23760() {
		return stack.getLast();
	}

	/** MatrixStack.Entry. */
	public static final class class_4665 {
		final Matrix4f positionMatrix;
		final Matrix3f normalMatrix;

		class_4665(Matrix4f positionMatrix, Matrix3f normalMatrix) {
			this.positionMatrix = positionMatrix;
			this.normalMatrix = normalMatrix;
		}

		/** getPositionMatrix. */
		public Matrix4f method_23761() {
			return positionMatrix;
		}

		/** getNormalMatrix. */
		public Matrix3f method_23762() {
			return normalMatrix;
		}
	}
}
