// Stand-in for the obfuscator's key source (stringcrypt), which is not served: a fixed number, used by nothing but the
// decoder stand-in, which ignores it.
package stringcrypt;

public final class MethodKeySource {
    private MethodKeySource() {}

    public static int methodKey() { return 0; }
}
