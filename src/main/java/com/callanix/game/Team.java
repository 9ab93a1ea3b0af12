package com.callanix.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * One Bed Wars team: its colour identity and the arena landmarks that belong
 * to it (bed, spawn, island anchor for respawns).
 */
public final class Team {

    public final String name;
    public final DyeColor colour;

    // Arena landmarks, filled in during arena generation.
    public BlockPos islandCentre;
    // Radius of the team's home area around islandCentre.
    public double homeRadius = 14;
    public BlockPos bedPos;
    public Direction bedFacing = Direction.EAST;
    public BlockPos spawnPos;
    public BlockPos generatorPos;
    public BlockPos ironGeneratorPos;  // island iron generator
    public BlockPos shopPos;
    public BlockPos chestPos;          // team chest on the island

    /**
     * Starts true; after a respawn with this false, the human player becomes a spectator.
     */
    public boolean bedAlive = true;

    private final List<String> members = new ArrayList<>();

    public String goldTarget;
    public int goldPrice;
    public String goldHolder;

    public Team(String name, DyeColor colour) {
        this.name = name;
        this.colour = colour;
    }

    public void addMember(String botName) {
        members.add(botName);
    }

    /**
     * Returns the live list, not a copy; GameManager removes eliminated players through it.
     */
    public List<String> members() {
        return members;
    }

    /**
     * Exact, case-sensitive name match on a linear scan.
     */
    public boolean isMember(String botName) {
        return members.contains(botName);
    }

    /** The team's wool colour as an item. */
    public Item woolItem() {
        return switch (colour) {
            case RED        -> Items.WOOL.red();
            case BLUE       -> Items.WOOL.blue();
            case GREEN      -> Items.WOOL.green();
            case YELLOW     -> Items.WOOL.yellow();
            case LIGHT_BLUE -> Items.WOOL.lightBlue();
            case PINK       -> Items.WOOL.pink();
            case WHITE      -> Items.WOOL.white();
            // The colour switches here and in Sidebar list the same seven colours with a grey
            // fallback; keep them in step.
            default         -> Items.WOOL.gray();
        };
    }

    /** The team's wool colour as a block. */
    public Block woolBlock() {
        return switch (colour) {
            case RED        -> Blocks.WOOL.red();
            case BLUE       -> Blocks.WOOL.blue();
            case GREEN      -> Blocks.WOOL.green();
            case YELLOW     -> Blocks.WOOL.yellow();
            case LIGHT_BLUE -> Blocks.WOOL.lightBlue();
            case PINK       -> Blocks.WOOL.pink();
            case WHITE      -> Blocks.WOOL.white();
            default         -> Blocks.WOOL.gray();
        };
    }

    /** The team's bed block in its colour. */
    public Block bedBlock() {
        return switch (colour) {
            case RED        -> Blocks.BED.red();
            case BLUE       -> Blocks.BED.blue();
            case GREEN      -> Blocks.BED.green();
            case YELLOW     -> Blocks.BED.yellow();
            case LIGHT_BLUE -> Blocks.BED.lightBlue();
            case PINK       -> Blocks.BED.pink();
            case WHITE      -> Blocks.BED.white();
            default         -> Blocks.BED.gray();
        };
    }

    /** Chat colour code for the team, kept to plain colour codes. */
    public String chatColour() {
        return switch (colour) {
            // These are the chat section-sign codes for each colour.
            case RED        -> "\u00A7c";
            case BLUE       -> "\u00A79";
            case GREEN      -> "\u00A7a";
            case YELLOW     -> "\u00A7e";
            case LIGHT_BLUE -> "\u00A7b";
            case PINK       -> "\u00A7d";
            case WHITE      -> "\u00A7f";
            // Code 7 is grey, the same fallback the other switches use.
            default         -> "\u00A77";
        };
    }
}
