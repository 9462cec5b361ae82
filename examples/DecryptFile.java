/*
 * Plays the caller's part: decrypts a file that AES/ECB with PKCS#5 padding encrypted (for example
 * with `openssl enc -aes-128-ecb -K <key-hex>`) and copies the plaintext to standard output.
 * Run after the build: java -cp target/classes examples/DecryptFile.java <key-hex> <file>
 */
import com.appsflyer.internal.connector.purcahse.AFPurchaseConnectorA1m;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HexFormat;

public class DecryptFile {
    public static void main(String[] args) throws Exception {
        byte[] key = HexFormat.of().parseHex(args[0]);
        // 10, 12 or 14 rounds for a 16-, 24- or 32-byte key
        int rounds = key.length / 4 + 6;
        byte[][] shiftRows = {{0, 1, 2, 3}, {1, 2, 3, 0}, {2, 3, 0, 1}, {3, 0, 1, 2}};
        try (InputStream in = new AFPurchaseConnectorA1m(new FileInputStream(args[1]), rounds, key, shiftRows)) {
            in.transferTo(System.out);
        }
        System.out.flush();
    }
}
