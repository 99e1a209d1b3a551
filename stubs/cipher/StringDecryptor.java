// Stand-in for the obfuscator's runtime (cipher), which is not served: it returns its first argument unchanged.
// It decodes nothing, and no plain text stands in for the hidden strings.
package cipher;

public final class StringDecryptor {
    private StringDecryptor() {}

    public static String decryptWithTwoKeys(String value, char first, char second) { return value; }

    public static String decryptWithThreeKeys(String value, char first, char second, char third) { return value; }
}
