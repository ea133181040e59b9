// Stand-in for Minecraft's BuiltBuffer (intermediary class_9801): what a BufferBuilder produced (mode, format, count).
package net.minecraft;

public record class_9801(class_293.class_5596 drawMode, class_293 format, int vertexCount) implements AutoCloseable {
	@Override
	public void close() {
	}
}
