// Stand-in for NeoForge's IModFile (not the loader's code).
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();
}
