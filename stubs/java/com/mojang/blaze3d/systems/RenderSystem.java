// Stand-in for blaze3d's RenderSystem: render state switches, no-ops here (nothing is drawn on a GPU).
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.class_2960;

public final class RenderSystem {
	private RenderSystem() {
	}

	public static void setShaderTexture(int slot, class_2960 texture) {
	}

	public static void setShader(Supplier<?> shader) {
	}

	public static void enableBlend() {
	}

	public static void disableBlend() {
	}

	public static void defaultBlendFunc() {
	}
}
