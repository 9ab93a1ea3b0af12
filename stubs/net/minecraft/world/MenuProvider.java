// Stand-in for Minecraft's menu provider (host API; not the real game).
package net.minecraft.world;

import net.minecraft.world.inventory.MenuConstructor;

/** Builds a container menu and names its screen. */
public interface MenuProvider extends MenuConstructor {}
