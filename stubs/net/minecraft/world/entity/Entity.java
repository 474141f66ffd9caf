// Stand-in for Minecraft's Entity: a position, a yaw, a level and NeoForge's persistent data tag.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    protected Level level;
    protected double x, y, z;
    protected float yRot;
    private final CompoundTag persistentData = new CompoundTag();

    protected Entity(Level level) {
        this.level = level;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() {
        return new Vec3(getX(), getY(), getZ());
    }

    public float getYRot() { return yRot; }

    public Level level() { return level; }

    public CompoundTag getPersistentData() {
        return persistentData;
    }
}
