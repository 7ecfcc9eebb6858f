// Stand-in for FML's FMLEnvironment (not the loader's code): the launcher here is a production one.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    public static boolean production = true;

    private FMLEnvironment() {}
}
