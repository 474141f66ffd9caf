// Stand-in for the mod-bus event that orders HUD layers: registerAbove inserts right after the named layer.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers;

    public RegisterGuiLayersEvent(List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers) {
        this.layers = layers;
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        int below = -1;
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getKey().equals(id)) {
                throw new IllegalArgumentException("Layer already registered: " + id);
            }
            if (layers.get(i).getKey().equals(other)) {
                below = i;
            }
        }
        if (below < 0) {
            throw new IllegalArgumentException("Attempted to order against an unregistered layer: " + other);
        }
        layers.add(below + 1, Map.entry(id, layer));
    }
}
