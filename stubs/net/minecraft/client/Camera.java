// Stand-in for the main camera: at the local player's eyes, looking along the player's yaw (pitch 0).
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private static final double EYE_HEIGHT = 1.62;

    public Vec3 getPosition() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? new Vec3(0, 0, 0) : new Vec3(player.getX(), player.getY() + EYE_HEIGHT, player.getZ());
    }

    public float getYRot() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? 0.0F : player.getYRot();
    }

    /**
     * Pitch is always 0 here, unlike the game's camera.
     */
    public Quaternionf rotation() {
        return new Quaternionf().rotationYXZ((float) Math.PI - getYRot() * ((float) Math.PI / 180F), 0.0F, 0.0F);
    }
}
