/*
 * Feeds a ModSidebarWidget five entries plus an issue map, then reads back the display names it
 * shows. The tests cover the simple view, each ModListFilter, each ModListSort and the text
 * search.
 */
package com.echo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.echo.core.ModEntry;
import com.echo.core.ModIssue;
import com.echo.core.ModMetadata;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ModSidebarWidgetTest {
    /**
     * Builds an entry whose description is "about " + name, so the search can match on
     * descriptions. The path is id + ".jar" only for on-disk entries.
     */
    static ModEntry mod(String name, String id, boolean enabled, boolean loaded, boolean onDisk, long size,
            List<Path> config) {
        return new ModEntry(onDisk ? Path.of(id + ".jar") : null,
                new ModMetadata(id, name, "1", "about " + name, List.of(), "*", "", List.of(), List.of(), List.of()),
                enabled, loaded, onDisk, size, config);
    }

    /**
     * Constructed once per test method, since JUnit creates a new instance for each.
     */
    private final ModSidebarWidget sidebar = new ModSidebarWidget(0, 0, 100, 100);

    private List<String> shown() {
        return sidebar.getVisibleMods().stream().map(ModEntry::displayName).toList();
    }

    @Test
    void filtersSortsSearchesAndSimpleView() {
        // Lib before Alpha, so a tie kept in list order would show.
        sidebar.setMods(List.of(
                mod("Lib", "lib", true, true, false, 0, List.of()),
                mod("Alpha", "zed", true, true, true, 10, List.of(Path.of("zed.json"))),
                mod("beta", "b", true, false, true, 30, List.of()),
                mod("Gamma", "c", false, false, true, 20, List.of()),
                mod("Ghost", "ghost", true, false, false, 0, List.of())));
        // zed has an empty list, which must not count as having issues.
        sidebar.setIssueMap(Map.of("b", List.of(new ModIssue(ModIssue.Severity.INFO, ModIssue.Type.NOT_LOADED, "b", "")),
                "zed", List.of()));
        // The simple view starts on and shows only enabled jars on disk with ordinary ids. beta is
        // included even though it is not loaded.
        assertEquals(List.of("Alpha", "beta"), shown());
        sidebar.setSimpleView(false);

        // Under ALL, the default order is by display name ignoring case. NOT_LOADED excludes
        // Ghost, which has no file, and LIBRARY excludes it too.
        Map<ModListFilter, List<String>> byFilter = Map.of(
                ModListFilter.ALL, List.of("Alpha", "beta", "Gamma", "Ghost", "Lib"),
                ModListFilter.LOADED, List.of("Alpha", "Lib"),
                ModListFilter.NOT_LOADED, List.of("beta"),
                ModListFilter.HAS_CONFIG, List.of("Alpha"),
                ModListFilter.HAS_ISSUES, List.of("beta"),
                ModListFilter.DISABLED, List.of("Gamma"),
                ModListFilter.LIBRARY, List.of("Lib"));
        byFilter.forEach((filter, names) -> {
            sidebar.setListFilter(filter);
            assertEquals(names, shown(), filter.name());
        });

        sidebar.setListFilter(ModListFilter.ALL);
        // ID sorts by id, so zed puts Alpha last. SIZE puts the largest first. Under STATUS, Alpha
        // and Lib are both loaded and come out by name rather than in list order.
        Map<ModListSort, List<String>> bySort = Map.of(
                ModListSort.ID, List.of("beta", "Gamma", "Ghost", "Lib", "Alpha"),
                ModListSort.SIZE, List.of("beta", "Gamma", "Alpha", "Lib", "Ghost"),
                ModListSort.STATUS, List.of("Alpha", "Lib", "beta", "Ghost", "Gamma"));
        bySort.forEach((sort, names) -> {
            sidebar.setListSort(sort);
            assertEquals(names, shown(), sort.name());
        });

        // Case and surrounding spaces are ignored; the id, file name and description count too.
        sidebar.setTextFilter(" ZED ");
        assertEquals(List.of("Alpha"), shown());
        // Matches Gamma's description, "about Gamma".
        sidebar.setTextFilter("about ga");
        assertEquals(List.of("Gamma"), shown());
    }
}
