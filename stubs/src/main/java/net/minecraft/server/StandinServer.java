// Stand-in for the game's dedicated server (net.minecraft): one overworld, one player, commands read from a stream.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Runs one overworld with one player and executes command lines, trying the built-in command words
 * first and the Brigadier dispatcher otherwise; the game's dedicated server loads every dimension,
 * ticks on its own loop and has players join over the network.
 */
public final class StandinServer implements Function<String, List<String>> {

    /** A built-in command; args are the words after the command word. */
    @FunctionalInterface
    public interface Handler {
        int run(StandinServer server, CommandSourceStack source, String[] args) throws CommandSyntaxException;
    }

    /** Built-in commands by word; every other line goes to the Brigadier dispatcher. */
    public static final Map<String, Handler> COMMANDS = new LinkedHashMap<>();

    static {
        COMMANDS.put("tp", TeleportCommand::run);
        COMMANDS.put("place", net.minecraft.server.commands.PlaceCommand::run);
        COMMANDS.put("setblock", net.minecraft.server.commands.SetBlockCommand::run);
        COMMANDS.put("summon", net.minecraft.server.commands.SummonCommand::run);
        COMMANDS.put("tick", net.minecraft.server.commands.TickCommand::run);
        COMMANDS.put("bucket", net.minecraft.server.commands.BucketCommand::run);
    }

    private final long seed;
    private final RegistryAccess.Frozen registries;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private StandinServer(long seed, RegistryAccess.Frozen registries, ChunkGenerator generator,
            RandomState randomState, ResourceManager resources) {
        this.seed = seed;
        this.registries = registries;
        this.generator = generator;
        this.randomState = randomState;
        this.level = new ServerLevel(registries, generator, randomState, seed,
                new StructureTemplateManager(resources));
        // The player is put on the surface of column 0, 0 at each start, whereas the game searches
        // for a world spawn and restores saved player positions.
        this.player = new ServerPlayer(level);
        // The spawn column is 0, 0; the player stands on its surface.
        player.teleportTo(0.5, level.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0.5);
        CommandRegistrationCallback.EVENT.invoker()
                .register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
    }

    /**
     * The seed is 1 when the sysator.seed property is unset or not a number, whereas the game's
     * dedicated server reads level-seed from server.properties and picks a random seed when that
     * is empty.
     */
    public static long seedProperty() {
        return Long.getLong("sysator.seed", 1L);
    }

    /** Loads the packs (empty vanilla pack, then src/main/resources) and builds the overworld of minecraft:normal. */
    public static StandinServer start(long seed) {
        List<PackResources> packs = new ArrayList<>();
        packs.add(ServerPacksSource.createVanillaPackSource());
        packs.add(new PathPackResources(new PackLocationInfo("sysator", Component.literal("Sysator"),
                PackSource.BUILT_IN, Optional.empty()), Path.of("src/main/resources")));
        ResourceManager rm = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        LayeredRegistryAccess<RegistryLayer> layers = RegistryLayer.createRegistryAccess();
        List<Registry.PendingTags<?>> pending =
                TagLoader.loadTagsForExistingRegistries(rm, layers.getLayer(RegistryLayer.STATIC));
        pending.forEach(Registry.PendingTags::apply);
        List<HolderLookup.RegistryLookup<?>> lookups =
                TagLoader.buildUpdatedLookups(layers.getAccessForLoading(RegistryLayer.WORLDGEN), pending);
        RegistryAccess.Frozen registries = RegistryDataLoader
                .load(rm, lookups, RegistryDataLoader.WORLDGEN_REGISTRIES, Runnable::run).join();

        WorldPreset preset = registries.lookupOrThrow(Registries.WORLD_PRESET)
                .getValue(Identifier.fromNamespaceAndPath("minecraft", "normal"));
        if (preset == null) throw new IllegalStateException("world_preset minecraft:normal missing");
        LevelStem overworld = preset.overworld().orElseThrow();
        ChunkGenerator generator = overworld.generator();
        // The level's RandomState, built from its generator's noise settings as the game does.
        RandomState rs = RandomState.create(registries,
                ((NoiseBasedChunkGenerator) generator).generatorSettings().unwrapKey().orElseThrow(), seed);
        StandinServer server = new StandinServer(seed, registries, generator, rs, rm);
        System.out.printf("[server] overworld ready (seed %d); the player stands at %d %d %d%n", seed,
                server.player.getBlockX(), server.player.getBlockY(), server.player.getBlockZ());
        return server;
    }

    public long seed() { return seed; }
    public RegistryAccess.Frozen registries() { return registries; }
    public ChunkGenerator generator() { return generator; }
    public RandomState randomState() { return randomState; }
    public ServerLevel level() { return level; }
    public ServerPlayer player() { return player; }

    /** Runs one command line as the player; returns what it printed (failures as "failed: ..."). */
    @Override
    public synchronized List<String> apply(String line) {
        List<String> out = new ArrayList<>();
        String cmd = line.strip();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        if (cmd.isEmpty()) return out;
        CommandSourceStack source = new CommandSourceStack(level, player,
                (ok, msg) -> out.add(ok ? msg.getString() : "failed: " + msg.getString()));
        String[] words = cmd.split("\\s+");
        Handler handler = COMMANDS.get(words[0]);
        try {
            if (handler != null) handler.run(this, source, Arrays.copyOfRange(words, 1, words.length));
            else dispatcher.execute(cmd, source);
        } catch (CommandSyntaxException e) {
            out.add("failed: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            out.add("failed: An unexpected error occurred trying to execute that command: " + e);
        }
        return out;
    }

    /** Reads command lines until the end of the stream or /stop and prints each result. */
    public void run(BufferedReader in, PrintStream out) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                out.println("> " + line.strip());
                // Stop only ends this read loop and saves nothing, whereas the game's /stop saves
                // the levels and shuts the server down.
                if (line.strip().matches("/?stop")) {
                    out.println("Stopping the server");
                    return;
                }
                apply(line).forEach(out::println);
                out.flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
