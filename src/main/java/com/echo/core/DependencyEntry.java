/*
 * Holds one declared mod dependency and its kind; displayLine renders it, for example
 * "depends:examplemod *" when no version is given.
 */
package com.echo.core;

public record DependencyEntry(String modId, String versionSpec, Kind kind) {
    public enum Kind { DEPENDS, SUGGESTS, RECOMMENDS, BREAKS, CONFLICTS }

    public String displayLine() {
        String spec = versionSpec != null && !versionSpec.isBlank() ? versionSpec : "*";
        return kind.name().toLowerCase() + ":" + modId + " " + spec;
    }
}
