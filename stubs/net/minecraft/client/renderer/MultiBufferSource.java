// Stand-in for the buffer source: vertices are kept per render type and endBatch records them as quads in the frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import standin.Frame;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, List<float[]>> pending = new LinkedHashMap<>();
        private Frame frame;

        /** Host: where ended batches are recorded (null drops them). */
        public void recordInto(Frame frame) {
            this.frame = frame;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new Builder(pending.computeIfAbsent(type, t -> new ArrayList<>()));
        }

        public void endBatch(RenderType type) {
            List<float[]> vertices = pending.remove(type);
            // With no frame set, the vertices are thrown away; the game's endBatch would upload
            // and draw them.
            if (vertices == null || frame == null) {
                return;
            }
            boolean missing = type.texture() != null
                    && Minecraft.getInstance().getTextureManager().getTexture(type.texture()).isMissing();
            // Whole groups of four vertices become quads regardless of the render type's draw
            // mode. With 6 vertices, i=0 records vertices 0 to 3 and the last 2 are dropped.
            for (int i = 0; i + 3 < vertices.size(); i += 4) {
                frame.add(new Frame.Quad(type.toString(), List.copyOf(vertices.subList(i, i + 4)), missing));
            }
        }

        public void endBatch() {
            for (RenderType type : List.copyOf(pending.keySet())) {
                endBatch(type);
            }
        }

        // One vertex is {x, y, z, r, g, b, a, u, v, light}.
        private static final class Builder implements VertexConsumer {
            private final List<float[]> vertices;
            private float[] current = new float[10];

            Builder(List<float[]> vertices) {
                this.vertices = vertices;
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                current = new float[] {x, y, z, 1, 1, 1, 1, 0, 0, 0};
                vertices.add(current);
                return this;
            }

            @Override
            public VertexConsumer setColor(float r, float g, float b, float a) {
                current[3] = r;
                current[4] = g;
                current[5] = b;
                current[6] = a;
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                current[7] = u;
                current[8] = v;
                return this;
            }

            @Override
            public VertexConsumer setLight(int light) {
                current[9] = light;
                return this;
            }
        }
    }
}
