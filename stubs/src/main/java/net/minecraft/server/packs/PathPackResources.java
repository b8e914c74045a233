// Stand-in for the game's directory pack (net.minecraft): plain, a pack over a directory tree.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        Path p = root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(p) ? () -> Files.newInputStream(p) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String dir, ResourceOutput out) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = base.resolve(dir);
        if (!Files.isDirectory(start)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(start)) {
            files = s.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Path f : files) {
            String rel = base.relativize(f).toString().replace('\\', '/');
            out.accept(Identifier.fromNamespaceAndPath(namespace, rel), () -> Files.newInputStream(f));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> out = new TreeSet<>();
        Path d = root.resolve(type.getDirectory());
        if (!Files.isDirectory(d)) return out;
        try (Stream<Path> s = Files.list(d)) {
            // Every subdirectory counts as a namespace here, while the game skips directory names
            // that are not valid namespaces.
            s.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}
