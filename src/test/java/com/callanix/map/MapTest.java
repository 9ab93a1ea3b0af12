/*
 * Tests map choice, schematic loading from hand-made and corrupt files, the fallback to generated
 * islands, the map check report, and saving an edited arena and loading it back. Files go in a
 * maps folder under the working directory. cleanUp deletes by name the files these tests may
 * create, and deletes the folder only if it did not exist before the test and is now empty.
 * Commands run through the console, and one() requires exactly one reply line.
 */
package com.callanix.map;

import com.callanix.TestServer;
import com.callanix.bot.BotManager;
import com.callanix.game.Arena;
import com.callanix.game.GameManager;
import com.callanix.game.Team;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Map choice and build, map check, map edit and save. */
class MapTest {
    /**
     * The path is relative to the working directory the tests run in.
     */
    private static final File MAPS = new File("maps");
    /**
     * JUnit builds a new instance for each test by default, so this records whether the folder
     * existed before that test ran.
     */
    private final boolean hadMapsDir = MAPS.isDirectory();

    @AfterEach
    void cleanUp() {
        TestServer.reset();
        // Each name is deleted whether or not that test wrote it; deleting a missing file just
        // returns false.
        for (String f : new String[] {"roundtrip", "corrupt", "air", "bad"}) new File(MAPS, f + ".schem").delete();
        String[] left = MAPS.list();
        // list() returns null when the path is not a directory, and that case is skipped.
        if (!hadMapsDir && left != null && left.length == 0) MAPS.delete();
    }

    /**
     * one() fails with the command and its full reply when there is not exactly one reply line.
     */
    private static String one(String command) {
        List<String> r = TestServer.console(command);
        assertEquals(1, r.size(), command + " -> " + r);
        return r.get(0);
    }

    private static BlockPos anchor() {
        return Arena.anchor(TestServer.level());
    }

    @Test
    void mapCommandsSelectAndReport() {
        assertEquals("map: small2.schem (1.00x scale)", one("bw map"));
        assertTrue(one("bw map list").startsWith("maps: ginko (bundled)"));
        // The failed selection leaves Arena.mapFile as it was, as the next line checks.
        assertEquals("no such map: maps/nosuch.schem", one("bw map nosuch"));
        assertEquals("small2.schem", Arena.mapFile);
        assertEquals("map set to ginko.schem - starts on the next /bw play", one("bw map ginko"));
        Arena.scale = 1.5; // as a scaled map leaves it: turning the map off resets it
        assertEquals("map: back to generated islands", one("bw map off"));
        // Turning the map off also sets the scale back to 1.0.
        assertEquals(1.0, Arena.scale);
        assertEquals("map: generated islands", one("bw map"));
    }

    /** Writes a Sponge v3 schematic by hand: {@code palette} is name, id pairs. */
    private static File schem(String name, int w, int h, int l, byte[] data, Object... palette) throws Exception {
        // palette alternates String names and Integer ids. An odd length runs past the array, and
        // a wrong type fails the cast.
        CompoundTag pal = new CompoundTag();
        for (int i = 0; i < palette.length; i += 2) pal.putInt((String) palette[i], (Integer) palette[i + 1]);
        CompoundTag blocks = new CompoundTag();
        blocks.put("Palette", pal);
        // Data holds one palette id per cell. An id with the 0x80 bit set continues into the next
        // byte, as the cases below use.
        blocks.putByteArray("Data", data);
        CompoundTag sch = new CompoundTag();
        // The schematic is written as version 3, with the block section nested under "Blocks"
        // inside a "Schematic" root compound.
        sch.putInt("Version", 3);
        sch.putShort("Width", (short) w);
        sch.putShort("Height", (short) h);
        sch.putShort("Length", (short) l);
        sch.put("Blocks", blocks);
        CompoundTag root = new CompoundTag();
        root.put("Schematic", sch);
        MAPS.mkdirs();
        File f = new File(MAPS, name + ".schem");
        // The root is written as gzip-compressed NBT.
        NbtIo.writeCompressed(root, f.toPath());
        return f;
    }

    private static String loadError(File f) {
        // loadError requires the load to throw and returns the message so the test can compare it
        // word for word.
        return assertThrows(Exception.class, () -> Schematic.load(TestServer.level(), f)).getMessage();
    }

    @Test
    void corruptMapsAreRejectedAndTheBuildFallsBack() throws Exception {
        ServerLevel level = TestServer.level();
        // The only palette id is 5 while the palette has a single entry, so loading fails on id 5
        // even though the data uses only 0.
        assertEquals("palette index out of range: 5",
                loadError(schem("bad", 1, 1, 1, new byte[] {0}, "minecraft:stone", 5)));
        // A 2x1x2 block needs 4 cells, but only 3 bytes are given.
        assertEquals("block data too short for 2x1x2",
                loadError(schem("bad", 2, 1, 2, new byte[] {0, 0, 0}, "minecraft:stone", 0)));
        // 0x81 sets the continue bit on the last byte, so the id starting at index 1 has no byte
        // to finish it.
        assertEquals("malformed block data at index 1",
                loadError(schem("bad", 2, 1, 1, new byte[] {0, (byte) 0x81}, "minecraft:stone", 0)));
        // {1, 0x80, 0} decodes to two ids: 1 gives glass at x 0, and 0x80 followed by 0 is a
        // two-byte 0 that gives stone at x 1.
        Schematic ok = Schematic.load(level, schem("bad", 2, 1, 1, new byte[] {1, (byte) 0x80, 0},
                "minecraft:stone", 0, "minecraft:glass", 1));
        assertSame(Blocks.GLASS, ok.stateAt(0, 0, 0).getBlock());
        assertSame(Blocks.STONE, ok.stateAt(1, 0, 0).getBlock());

        // Four bytes that are not compressed NBT. Selecting the file still works because the file
        // exists.
        Files.write(new File(MAPS, "corrupt.schem").toPath(), new byte[] {1, 2, 3, 4});
        assertEquals("map set to corrupt.schem - starts on the next /bw play", one("bw map corrupt"));
        // The edit builds the generated arena, since the chosen file cannot be loaded, and the
        // selection then reads as generated islands.
        assertTrue(one("bw map edit 2").startsWith("§aEditing the generated arena - no bots, no match."));
        assertEquals("map: generated islands", one("bw map"));
        BlockPos a = anchor();
        // Beds 50 blocks east and west of the anchor show the generated two-team layout was built.
        assertInstanceOf(BedBlock.class, level.getBlockState(a.offset(50, 0, 0)).getBlock());
        assertInstanceOf(BedBlock.class, level.getBlockState(a.offset(-50, 0, 0)).getBlock());

        // The keep's towers leave a vital spot alone too: a chest beside the east tower keeps it clear.
        Team t = new Team("Red", DyeColor.RED);
        // The keep is built far from the arena at (-500, 100, -500), so it cannot touch the blocks
        // the other tests check.
        BlockPos c = new BlockPos(-500, 100, -500);
        t.chestPos = c.offset(7, 0, 11);
        Showpiece.keep(level, t, c, Direction.NORTH);
        // The cell between the east tower and the chest at (7, 0, 11) stays air, while the
        // mirrored west cell (-6, 0, 11) is stone brick.
        assertTrue(level.getBlockState(c.offset(6, 0, 11)).isAir());
        assertSame(Blocks.STONE_BRICKS, level.getBlockState(c.offset(-6, 0, 11)).getBlock());
        // Clears every block in x -8..8, y 0..12, z 5..13 around the keep, so no part of it is
        // left for later tests.
        for (int x = -8; x <= 8; x++) {
            for (int y = 0; y <= 12; y++) {
                for (int z = 5; z <= 13; z++) level.setBlock(c.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void mapCheckRunsAtStartAndFlagsMissingBeds() throws Exception {
        GameManager gm = GameManager.get();
        // lastMapCheck is set by reflection to an empty list so the "no check yet" reply can be
        // tested. The finally block puts back the real value for later use.
        Field last = GameManager.class.getDeclaredField("lastMapCheck");
        last.setAccessible(true);
        Object saved = last.get(gm);
        last.set(gm, List.of());
        try {
            assertEquals(List.of("No map check yet - start a match first."), TestServer.console("bw geometry"));
        } finally {
            last.set(gm, saved);
        }

        TestServer.console("bw map off");
        TestServer.console("bw game start 2 1");
        BlockPos a = anchor();
        List<String> check = TestServer.console("bw geometry");
        // The first report line gives the centre from the anchor and a void level 5 blocks below
        // it.
        assertEquals(String.format("INFO map=generated scale=1.00 centre=%d, %d, %d voidLevel=%d clearExtent=82",
                a.getX(), a.getY(), a.getZ(), a.getY() - 5), check.get(0));
        assertTrue(check.stream().noneMatch(l -> l.startsWith("FATAL")), check.toString());

        Arena arena = gm.game().arena;
        Team red = arena.teams.get(0);
        assertEquals("Red", red.name);
        // Removes the block one step along bedFacing from bedPos, the other half of Red's bed.
        TestServer.level().setBlock(red.bedPos.relative(red.bedFacing), Blocks.AIR.defaultBlockState(), 3);
        // run(4) checks the two-team arena against 4 teams, which is one FATAL line, and the
        // broken bed adds a second.
        MapValidator v = new MapValidator(TestServer.level(), arena).run(4);
        assertFalse(v.playable());
        List<String> report = v.report();
        assertTrue(report.contains("FATAL expected 4 teams, map produced 2"), report.toString());
        // Red's bed halves are at anchor x+50 and x+49 on the anchor's y and z, facing west.
        assertTrue(report.contains(String.format("FATAL Red: bed blocks missing at %d, %d, %d / %d, %d, %d (facing west)",
                a.getX() + 50, a.getY(), a.getZ(), a.getX() + 49, a.getY(), a.getZ())), report.toString());
        assertTrue(report.stream().noneMatch(l -> l.startsWith("FATAL Blue")), report.toString());
    }

    @Test
    void editedArenaSavesAndLoadsBackBlockForBlock() throws Exception {
        ServerLevel level = TestServer.level();
        TestServer.console("bw map off");
        assertEquals("§aEditing the generated arena - no bots, no match. Change what you like, then §f/bw map save <name>",
                one("bw map edit 2"));
        assertFalse(GameManager.get().isRunning());
        // Edit mode starts neither a match nor any bots.
        assertEquals(0, BotManager.get().count());
        assertTrue(one("bw map save roundtrip").matches(
                "saved maps/roundtrip\\.schem \\(\\d+x\\d+x\\d+, \\d+ block states, \\d+ KB\\) - use it with /bw map roundtrip"));
        File file = new File(MAPS, "roundtrip.schem");
        // ginko comes first in the list, and roundtrip appears somewhere after it.
        assertTrue(one("bw map list").matches("maps: ginko \\(bundled\\)(, [^,]+)*, roundtrip(, [^,]+)*"));
        try (InputStream in = new FileInputStream(file)) {
            CompoundTag sch = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("Schematic");
            assertEquals(3, sch.getIntOr("Version", 0));
        }

        Schematic s = Schematic.load(level, file);
        // The red bed's lowest cell is its head, one block inward (west) of the foot.
        BlockPos head = anchor().offset(49, 0, 0);
        // origin is the world position of the saved region's corner: the bed head's world position
        // minus its offset inside the schematic.
        BlockPos origin = head.subtract(s.findAll("minecraft:red_bed").get(0));
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Every cell of the schematic is compared with the world block at the same offset from
        // origin.
        for (int y = 0; y < s.height; y++) for (int z = 0; z < s.length; z++) for (int x = 0; x < s.width; x++) {
            at.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
            assertEquals(level.getBlockState(at), s.stateAt(x, y, z), at.toShortString());
        }

        // The saved 2-team map refuses a 4-team start and plays as 2 teams.
        assertEquals("map set to roundtrip.schem - starts on the next /bw play", one("bw map roundtrip"));
        // A 4-team start fails the check, and the failure is kept for /bw geometry.
        assertEquals("Map check failed - see /bw geometry.", one("bw game start 4 1"));
        assertFalse(GameManager.get().isRunning());
        assertTrue(TestServer.console("bw geometry").contains("FATAL expected 4 teams, map produced 2"));
        TestServer.console("bw game start 2 1");
        assertTrue(GameManager.get().isRunning());
        assertEquals(List.of("Blue", "Red"), GameManager.get().game().arena.teams.stream().map(t -> t.name).sorted().toList());
        assertTrue(TestServer.console("bw geometry").stream().noneMatch(l -> l.startsWith("FATAL")));

        // A 16-block region at (500, 100, 500) holds only air, so the save is refused and no file
        // is written.
        assertEquals("could not save: nothing built in that region", one("bw map save air 500 100 500 16"));
        assertFalse(new File(MAPS, "air.schem").exists());
    }
}
