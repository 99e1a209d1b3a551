// Stand-in for the obfuscator's key table (cipher), which is not served: a fixed number, used by nothing but the
// decryptor stand-in, which ignores it.
package cipher;

public final class ConstantTableD {
    private ConstantTableD() {}

    public static int part4() { return 0; }
}
