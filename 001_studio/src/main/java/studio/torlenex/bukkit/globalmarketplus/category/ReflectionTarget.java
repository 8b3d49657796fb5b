package studio.torlenex.bukkit.globalmarketplus.category;

// Names the licence verifier that UpdateChecker.runWithFallback calls by reflection. This project does not
// hold that verifier: the class named here exists nowhere, so the call fails and checkSpigotVersion decides.
public class ReflectionTarget {

    /**
     * The loader used to resolve the class name below.
     */
    public static ClassLoader getClassLoader() {
        return ReflectionTarget.class.getClassLoader();
    }

    /**
     * A fully qualified name. Changing it changes which class the reflective call looks for.
     */
    public static String getClassName() {
        return "studio.torlenex.bukkit.globalmarketplus.licence.LicenceVerifier";
    }

    public static String getMethodName() {
        return "verify";
    }

}
