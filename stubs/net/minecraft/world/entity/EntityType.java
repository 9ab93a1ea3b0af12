// Stand-in for Minecraft's entity type (host API; not the real game).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A kind of entity: its id, its box size and how to create one. */
public class EntityType<T extends Entity> {

    /** Creates an entity of the given type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final String id;
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    public EntityType(String id, EntityFactory<T> factory, float width, float height) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    /** A new entity of this type, not yet added to the level; null for types not made this way. */
    public T create(Level level, EntitySpawnReason reason) {
        // The reason is ignored and feature flags are never checked, while Minecraft's create
        // returns null for a disabled type.
        return factory == null ? null : factory.create(this, level);
    }

    public String id() { return id; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }

    @Override
    public String toString() { return "minecraft:" + id; }
}
