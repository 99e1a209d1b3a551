// Stand-in for the obfuscator's key source (stringcrypt), which is not served: a fixed number, used by nothing but the
// decoder stand-in, which ignores it.
package stringcrypt;

public final class SecondaryKeySource {
    private SecondaryKeySource() {}

    public static int secondaryKey() { return 0; }
}
