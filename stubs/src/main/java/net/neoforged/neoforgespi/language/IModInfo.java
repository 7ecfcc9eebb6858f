// Stand-in for NeoForge's IModInfo (not the loader's code): what a loaded mod declares.
package net.neoforged.neoforgespi.language;

import java.util.List;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.VersionRange;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getDescription();

    ArtifactVersion getVersion();

    IModFileInfo getOwningFile();

    List<? extends ModVersion> getDependencies();

    enum DependencyType {
        REQUIRED, OPTIONAL, INCOMPATIBLE, DISCOURAGED
    }

    /**
     * Only the id, range and type are given here; NeoForge's ModVersion also gives ordering and
     * side.
     */
    interface ModVersion {
        String getModId();

        VersionRange getVersionRange();

        DependencyType getType();
    }
}
