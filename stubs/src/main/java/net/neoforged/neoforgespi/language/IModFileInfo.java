// Stand-in for NeoForge's IModFileInfo (not the loader's code): the file a mod came from.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();

    String getLicense();
}
