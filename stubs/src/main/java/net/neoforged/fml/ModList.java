// Stand-in for FML's ModList (not the loader's code): the mods loaded at launch, that is minecraft,
// neoforge, every class-path root with a META-INF/neoforge.mods.toml (this mod), and each jar in
// <gameDir>/mods that holds one. A jar added later is not loaded until the next start.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.InvalidVersionSpecificationException;
import org.apache.maven.artifact.versioning.VersionRange;

public final class ModList {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static ModList instance;
    private final List<IModInfo> mods;

    private ModList(List<IModInfo> mods) {
        this.mods = mods;
    }

    public static ModList get() {
        return instance;
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        // A new container is made on each call, so two lookups never give the same object; FML
        // returns the one container it holds for each mod.
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst().map(ModContainer::new);
    }

    /** Builds the list at launch; returns the class-path roots that hold a mod. */
    public static List<Path> discover(Path gameDir, ClassLoader loader) throws IOException {
        List<IModInfo> mods = new ArrayList<>();
        Path gameJar = rootOf(loader.getResource("net/minecraft/client/Minecraft.class"), "net/minecraft/client/Minecraft.class");
        FileInfo gameFile = new FileInfo(gameJar, "All Rights Reserved");
        // minecraft and neoforge get fixed versions, and both point at the jar holding
        // Minecraft.class; in NeoForge they come from separate files.
        mods.add(new ModInfo("minecraft", "Minecraft", "", new DefaultArtifactVersion("1.21.1"), gameFile, List.of()));
        mods.add(new ModInfo("neoforge", "NeoForge", "", new DefaultArtifactVersion("21.1.77"), gameFile, List.of()));
        List<Path> roots = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
            Path root = rootOf(url, MODS_TOML);
            roots.add(root);
            try (var in = url.openStream()) {
                read(new String(in.readAllBytes(), StandardCharsets.UTF_8), root, mods);
            }
        }
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> jars = Files.list(modsDir)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    try (ZipFile zip = new ZipFile(jar.toFile())) {
                        var entry = zip.getEntry(MODS_TOML);
                        if (entry != null) {
                            read(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8), jar, mods);
                        }
                    } catch (IOException e) {
                        // Not a readable jar: the loader skips it.
                    }
                }
            }
        }
        instance = new ModList(List.copyOf(mods));
        return roots;
    }

    private static void read(String toml, Path file, List<IModInfo> out) {
        Config config = new TomlParser().parse(toml);
        FileInfo fileInfo = new FileInfo(file, config.getOrElse("license", ""));
        List<Config> entries = config.getOrElse("mods", List.of());
        for (Config mod : entries) {
            String id = mod.get("modId");
            List<Dependency> deps = new ArrayList<>();
            List<Config> declared = config.getOrElse(List.of("dependencies", id), List.of());
            for (Config dep : declared) {
                deps.add(new Dependency(dep.get("modId"), range(dep.getOrElse("versionRange", "")),
                        IModInfo.DependencyType.valueOf(dep.getOrElse("type", "required").toUpperCase())));
            }
            // Mods are added without checks: a repeated mod id is kept twice and
            // getModContainerById finds the first, and unmet dependencies go unreported; NeoForge
            // stops loading on a duplicate id or a missing required dependency.
            out.add(new ModInfo(id, mod.getOrElse("displayName", id), mod.getOrElse("description", ""),
                    new DefaultArtifactVersion(mod.getOrElse("version", "1")), fileInfo, deps));
        }
    }

    private static VersionRange range(String spec) {
        try {
            return VersionRange.createFromVersionSpec(spec.isEmpty() ? "[0,)" : spec);
        } catch (InvalidVersionSpecificationException e) {
            return VersionRange.createFromVersion(spec);
        }
    }

    /** The jar or folder a class-path resource was found in. */
    private static Path rootOf(URL url, String resource) throws IOException {
        String text = url.toString();
        try {
            if (text.startsWith("jar:")) {
                return Path.of(new URL(text.substring(4, text.indexOf("!/"))).toURI());
            }
            return Path.of(new URL(text.substring(0, text.length() - resource.length())).toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private record FileInfo(Path getFilePath, String getLicense) implements IModFileInfo, IModFile {
        @Override
        public IModFile getFile() {
            return this;
        }
    }

    private record ModInfo(String getModId, String getDisplayName, String getDescription, ArtifactVersion getVersion,
                           IModFileInfo getOwningFile, List<Dependency> getDependencies) implements IModInfo {
    }

    private record Dependency(String getModId, VersionRange getVersionRange, IModInfo.DependencyType getType)
            implements IModInfo.ModVersion {
    }
}
