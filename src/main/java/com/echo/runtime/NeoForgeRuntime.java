package com.echo.runtime;

import com.echo.core.DependencyEntry;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

/** {@link RuntimeBridge} over NeoForge's mod list and paths. */
public final class NeoForgeRuntime implements RuntimeBridge {

    private NeoForgeRuntime() {}

    public static void install() {
        RuntimeBridge.install(new NeoForgeRuntime());
    }

    @Override
    public LoaderKind kind() {
        return LoaderKind.NEOFORGE;
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLEnvironment.production;
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public Optional<String> modVersion(String modId) {
        return ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getVersion().toString());
    }

    @Override
    public Set<String> loadedModIds() {
        return ModList.get().getMods().stream().map(IModInfo::getModId).collect(Collectors.toSet());
    }

    /**
     * NeoForge declares no authors, environment, mixins or entrypoints per mod here, so those stay
     * empty ("*" for the environment, as ModCatalog reads TOML jars).
     */
    @Override
    public List<LoadedModInfo> loadedMods() {
        return ModList.get().getMods().stream()
                .map(info -> new LoadedModInfo(
                        info.getModId(),
                        info.getDisplayName(),
                        info.getVersion().toString(),
                        info.getDescription(),
                        List.of(),
                        "*",
                        info.getOwningFile().getLicense(),
                        info.getDependencies().stream().map(NeoForgeRuntime::toDependency).toList(),
                        List.of(),
                        List.of(),
                        info.getOwningFile().getFile().getFilePath()))
                .toList();
    }

    /** Required is a plain dependency, optional a suggestion; incompatible breaks, discouraged conflicts. */
    private static DependencyEntry toDependency(IModInfo.ModVersion dep) {
        DependencyEntry.Kind kind = switch (dep.getType()) {
            case REQUIRED -> DependencyEntry.Kind.DEPENDS;
            case OPTIONAL -> DependencyEntry.Kind.SUGGESTS;
            case INCOMPATIBLE -> DependencyEntry.Kind.BREAKS;
            case DISCOURAGED -> DependencyEntry.Kind.CONFLICTS;
        };
        return new DependencyEntry(dep.getModId(), dep.getVersionRange().toString(), kind);
    }
}
