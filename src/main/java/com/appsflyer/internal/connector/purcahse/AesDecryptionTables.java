/*
 * Tables and key schedule for the rounds that AFPurchaseConnectorA1m runs: the AES inverse cipher
 * (FIPS-197) in its table-driven "equivalent inverse cipher" form. The tables are computed once,
 * when the class loads, from arithmetic in GF(2^8) modulo x^8 + x^4 + x^3 + x + 1.
 */
package com.appsflyer.internal.connector.purcahse;

final class AesDecryptionTables {
    /** Inverse S-box, the byte table of the last round. */
    static final byte[] INV_SBOX = new byte[256];
    /**
     * Word tables of the full rounds: the first packs (0e, 09, 0d, 0b) times the inverse S-box of
     * its index, most significant first, and the next three are it rotated right by 8, 16 and 24.
     */
    static final int[] TD0 = new int[256], TD1 = new int[256], TD2 = new int[256], TD3 = new int[256];
    // Forward S-box, needed by the key expansion
    private static final int[] SBOX = new int[256];

    static {
        for (int x = 0; x < 256; x++) {
            int inverse = 0;
            while (x != 0 && multiply(x, inverse) != 1) {
                inverse++;
            }
            int s = inverse ^ 0x63;
            for (int shift = 1; shift <= 4; shift++) {
                s ^= (inverse << shift | inverse >>> (8 - shift)) & 0xFF;
            }
            SBOX[x] = s;
            INV_SBOX[s] = (byte) x;
        }
        for (int x = 0; x < 256; x++) {
            int si = INV_SBOX[x] & 0xFF;
            int word = multiply(si, 0x0e) << 24 | multiply(si, 0x09) << 16 | multiply(si, 0x0d) << 8 | multiply(si, 0x0b);
            TD0[x] = word;
            TD1[x] = word >>> 8 | word << 24;
            TD2[x] = word >>> 16 | word << 16;
            TD3[x] = word >>> 24 | word << 8;
        }
    }

    private AesDecryptionTables() {}

    /**
     * Expands a 16-, 24- or 32-byte key into 4*(rounds+1) round-key words and puts them in
     * decryption order: the last round's key first, with InvMixColumns applied to the keys of
     * rounds 1 to rounds-1.
     */
    static int[] decryptionRoundKeys(byte[] key, int rounds) {
        int words = key.length / 4, total = 4 * (rounds + 1);
        int[] w = new int[total];
        for (int i = 0, rcon = 1; i < total; i++) {
            if (i < words) {
                w[i] = key[4 * i] << 24 | (key[4 * i + 1] & 0xFF) << 16 | (key[4 * i + 2] & 0xFF) << 8 | (key[4 * i + 3] & 0xFF);
                continue;
            }
            int t = w[i - 1];
            if (i % words == 0) {
                t = subWord(t << 8 | t >>> 24) ^ rcon << 24;
                rcon = xtime(rcon);
            } else if (words > 6 && i % words == 4) {
                t = subWord(t);
            }
            w[i] = w[i - words] ^ t;
        }
        int[] schedule = new int[total];
        for (int round = 0; round <= rounds; round++) {
            for (int c = 0; c < 4; c++) {
                int k = w[4 * (rounds - round) + c];
                // The word table of the S-box value of a byte gives that byte's InvMixColumns terms
                schedule[4 * round + c] = round == 0 || round == rounds ? k
                        : TD0[SBOX[k >>> 24]] ^ TD1[SBOX[k >>> 16 & 0xFF]] ^ TD2[SBOX[k >>> 8 & 0xFF]] ^ TD3[SBOX[k & 0xFF]];
            }
        }
        return schedule;
    }

    private static int subWord(int word) {
        return SBOX[word >>> 24] << 24 | SBOX[word >>> 16 & 0xFF] << 16 | SBOX[word >>> 8 & 0xFF] << 8 | SBOX[word & 0xFF];
    }

    private static int xtime(int a) {
        return a << 1 ^ ((a & 0x80) != 0 ? 0x11b : 0);
    }

    private static int multiply(int a, int b) {
        int product = 0;
        for (; b != 0; b >>>= 1, a = xtime(a)) {
            if ((b & 1) != 0) {
                product ^= a;
            }
        }
        return product;
    }
}
