// Stand-in for the obfuscator's runtime (stringcrypt), which is not served: it returns its first argument unchanged.
// It decodes nothing, and no plain text stands in for the hidden strings.
package stringcrypt;

public final class StringDecryptor {
    private StringDecryptor() {}

    public static String decodeWithTwoKeys(String value, char first, char second) { return value; }

    public static String decodeWithThreeKeys(String value, char first, char second, char third) { return value; }
}
