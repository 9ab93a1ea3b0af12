// Stand-in for Minecraft's damage source (host API; not the real game).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** What hurt an entity: a message id, the entity that hit directly and the one that caused it. */
public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    /**
     * Minecraft builds a source from a damage type holder, not a message id string, and decides
     * armour bypass from a tag.
     */
    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String getMsgId() { return msgId; }

    /** The entity that caused the damage, e.g. the shooter of an arrow. */
    public Entity getEntity() { return causingEntity; }

    /** The entity that hit, e.g. the arrow itself. */
    public Entity getDirectEntity() { return directEntity; }

    /** Falling out of the world ignores armour, invulnerability and creative mode. */
    public boolean isOutOfWorld() { return "outOfWorld".equals(msgId); }

    /** Armour does not reduce falls or the void. */
    public boolean bypassesArmor() { return isOutOfWorld() || "fall".equals(msgId); }

    @Override
    public String toString() { return "DamageSource(" + msgId + ")"; }
}
