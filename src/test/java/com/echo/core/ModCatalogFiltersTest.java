/*
 * Checks how ModCatalogFilters sorts entries built with ModDiagnosticsTest.mod into primary mods
 * and libraries. A primary mod has to be enabled, on disk and outside the platform ids, while a
 * library is an entry that is absent from disk or carries a platform id.
 */
package com.echo.core;

import static com.echo.core.ModDiagnosticsTest.mod;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModCatalogFiltersTest {
    @Test
    void primaryModsAreEnabledJarsOfNonPlatformIds() {
        // The entry is not loaded, so loading is not a requirement for a primary mod.
        assertTrue(ModCatalogFilters.isPrimaryMod(mod("alpha", true, false, true)));
        for (ModEntry other : new ModEntry[] {null, mod("alpha", false, true, true), mod("alpha", true, true, false),
                mod("fabric-api-base", true, true, true), mod("seamlessmods", true, true, true)}) {
            assertFalse(ModCatalogFilters.isPrimaryMod(other), String.valueOf(other));
        }
        assertTrue(ModCatalogFilters.isLibraryMod(mod("alpha", true, true, false)));
        assertTrue(ModCatalogFilters.isLibraryMod(mod("fabric-api-base", true, true, true)));
        // A disabled jar on disk with an ordinary id is not a library either.
        assertFalse(ModCatalogFilters.isLibraryMod(mod("alpha", false, false, true)));
    }
}
