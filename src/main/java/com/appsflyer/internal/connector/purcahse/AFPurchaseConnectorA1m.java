/*
 * Wraps an input stream and turns its bytes back into plaintext one 16-byte block at a time, using
 * table-driven rounds and a key schedule built once in the constructor. Every read, skip and
 * available call goes through fillBuffer, the only method that pulls bytes from the wrapped
 * stream. It reads one byte ahead so it knows which block is last and can trim that block's
 * padding. The buffers, state words and cursor fields are shared by all calls on one instance, and
 * mark and reset do nothing.
 */
package com.appsflyer.internal.connector.purcahse;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that decrypts the wrapped stream block by block (16-byte blocks,
 * table-driven rounds), stripping the padding from the last block.
 */
public final class AFPurchaseConnectorA1m extends FilterInputStream {
    /**
     * Indexed by values 0 to 255 taken from the top or low byte of a state word, so this table and
     * each TD table need at least 256 entries.
     */
    private static final byte[] INV_SBOX = AesDecryptionTables.INV_SBOX;
    private static final int[] TD0 = AesDecryptionTables.TD0;
    private static final int[] TD1 = AesDecryptionTables.TD1;
    private static final int[] TD2 = AesDecryptionTables.TD2;
    private static final int[] TD3 = AesDecryptionTables.TD3;
    /**
     * Scratch words for the block being processed, reused on every decryptBlock call so no array
     * is allocated per block.
     */
    private final int[] state;
    private final int[] roundKeys;
    private final int rounds, blockSize;
    /**
     * Entry [c][j] names which state word (0 to 3) supplies byte c of output word j, so every
     * value used must lie in 0..3.
     */
    private final byte[][] inverseTables;
    private final byte[] inBlock, outBlock;
    /**
     * Bytes of outBlock from readPos up to limit are still unread; readPos equal to blockSize
     * means the block is used up.
     */
    private int readPos, limit;
    // First byte of the next block, read ahead to detect the last block
    private int pendingByte;

    public AFPurchaseConnectorA1m(InputStream in, int rounds, byte[] key, final byte[][] shiftRows) {
        super(in);
        blockSize = 16;
        state = new int[4];
        inBlock = new byte[blockSize];
        outBlock = new byte[blockSize];
        // in.read() never returns Integer.MAX_VALUE, so it can mark that no lookahead byte has
        // been read yet.
        pendingByte = Integer.MAX_VALUE;
        // Starting at blockSize makes the first fillBuffer call load a block.
        readPos = blockSize;
        limit = blockSize;
        this.rounds = rounds;
        // decryptBlock reads round keys up to index 4*rounds+3, so this schedule needs at least
        // 4*(rounds+1) ints; for example, rounds = 10 needs 44.
        roundKeys = AesDecryptionTables.decryptionRoundKeys(key, rounds);
        this.inverseTables = buildInverseTables(shiftRows);
    }

    public final int read() throws IOException {
        fillBuffer();
        if (readPos < limit) {
            return outBlock[readPos++] & 255;
        }
        return -1;
    }

    public final int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public final int read(byte[] buf, int offset, int length) throws IOException {
        int position = offset, end = offset + length;
        while (position < end) {
            fillBuffer();
            if (readPos < limit) {
                buf[position++] = outBlock[readPos++];
            } else {
                // For example, with length 10 and only 4 bytes left, position stops 4 past offset,
                // so this returns 10 - 6 = 4; -1 only when nothing was copied.
                return position == offset ? -1 : length - (end - position);
            }
        }
        return length;
    }

    /**
     * Skips by reading byte by byte, so skipped blocks are still decrypted and the padding of the
     * last block is honoured.
     */
    public final long skip(long n) throws IOException {
        long count = 0L;

        while (count < n) {
            if (read() == -1) {
                break;
            }
            count++;
        }
        return count;
    }

    public final int available() throws IOException {
        fillBuffer();
        return limit - readPos;
    }

    public final void close() throws IOException {
        super.close();
    }

    public final synchronized void mark(int readLimit) {
    }

    public final boolean markSupported() {
        return false;
    }

    public final synchronized void reset() throws IOException {
    }

    /**
     * Builds inv[col][v] = row wherever S[col][row] = v; for example, S[0] = {2,0,3,1} gives
     * inv[0] = {1,3,0,2}. Each S[col] must hold a permutation of 0..length-1, or a negative or
     * out-of-range value throws.
     */
    private static byte[][] buildInverseTables(final byte[][] S) {
        byte[][] inv = new byte[S.length][];
        for (int col = 0; col < S.length; col++) {
            inv[col] = new byte[S[col].length];
            for (int row = 0; row < S[col].length; row++) {
                inv[col][S[col][row]] = (byte) row;
            }
        }
        return inv;
    }

    // Reads and decrypts the next block once the current one is used up
    private int fillBuffer() throws IOException {
        if (pendingByte == Integer.MAX_VALUE) {
            pendingByte = in.read();
        }
        if (readPos == blockSize) {
            inBlock[0] = (byte) pendingByte;
            // A new block is needed but the stream has ended, so an empty wrapped stream throws
            // here instead of returning -1.
            if (pendingByte < 0) {
                throw new IllegalStateException("unexpected block size");
            }
            int total = 1;
            do {
                int read = in.read(inBlock, total, blockSize - total);
                // A zero or negative count from the wrapped stream ends the loop, and the size
                // check below turns a short block into an exception.
                if (read <= 0) {
                    break;
                }
                total += read;
            } while (total < blockSize);
            if (total < blockSize) {
                throw new IllegalStateException("unexpected block size");
            }
            decryptBlock(inBlock, outBlock);
            // The lookahead byte decides whether this is the last block; if it is, a final byte of
            // 5 gives a limit of 11.
            pendingByte = in.read();
            readPos = 0;
            // On the last block, the final byte gives the padding length
            limit = pendingByte < 0
                    ? blockSize - (outBlock[blockSize - 1] & 255)
                    : blockSize;
        }
        return limit;
    }

    private void decryptBlock(byte[] in, byte[] out) {
        int col = 0;
        // Packs four bytes per word, most significant first; the first byte needs no mask because
        // its sign-extended high bits shift out past bit 31.
        state[0] = in[col++] << 24 | (in[col++] & 0xFF) << 16 | (in[col++] & 0xFF) << 8 | (in[col++] & 0xFF);
        state[1] = in[col++] << 24 | (in[col++] & 0xFF) << 16 | (in[col++] & 0xFF) << 8 | (in[col++] & 0xFF);
        state[2] = in[col++] << 24 | (in[col++] & 0xFF) << 16 | (in[col++] & 0xFF) << 8 | (in[col++] & 0xFF);
        state[3] = in[col++] << 24 | (in[col++] & 0xFF) << 16 | (in[col++] & 0xFF) << 8 | (in[col++] & 0xFF);
        // The first four round keys are mixed in before any round, so the main loop starts at key
        // index 4.
        state[0] ^= roundKeys[0];
        state[1] ^= roundKeys[1];
        state[2] ^= roundKeys[2];
        state[3] ^= roundKeys[3];
        int nRound = 1, rk = 4;
        // Runs rounds - 1 full rounds; each output word combines four table lookups, chosen
        // through inverseTables, with the next four round keys.
        while (nRound < rounds) {
            int t0 = TD0[state[inverseTables[0][0]] >>> 24]
                    ^ TD1[state[inverseTables[1][0]] >>> 16 & 0xFF]
                    ^ TD2[state[inverseTables[2][0]] >>> 8 & 0xFF]
                    ^ TD3[state[inverseTables[3][0]] & 0xFF]
                    ^ roundKeys[rk];
            int t1 = TD0[state[inverseTables[0][1]] >>> 24]
                    ^ TD1[state[inverseTables[1][1]] >>> 16 & 0xFF]
                    ^ TD2[state[inverseTables[2][1]] >>> 8 & 0xFF]
                    ^ TD3[state[inverseTables[3][1]] & 0xFF]
                    ^ roundKeys[rk + 1];
            int t2 = TD0[state[inverseTables[0][2]] >>> 24]
                    ^ TD1[state[inverseTables[1][2]] >>> 16 & 0xFF]
                    ^ TD2[state[inverseTables[2][2]] >>> 8 & 0xFF]
                    ^ TD3[state[inverseTables[3][2]] & 0xFF]
                    ^ roundKeys[rk + 2];
            int t3 = TD0[state[inverseTables[0][3]] >>> 24]
                    ^ TD1[state[inverseTables[1][3]] >>> 16 & 0xFF]
                    ^ TD2[state[inverseTables[2][3]] >>> 8 & 0xFF]
                    ^ TD3[state[inverseTables[3][3]] & 0xFF]
                    ^ roundKeys[rk + 3];
            state[0] = t0;
            state[1] = t1;
            state[2] = t2;
            state[3] = t3;
            nRound++;
            rk += 4;
        }
        col = 0;
        // The last round uses the byte table instead of the word tables, and the byte cast keeps
        // only the low 8 bits of each shifted round key.
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[0][0]] >>> 24] ^ (roundKeys[rk] >>> 24)));
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[1][0]] >>> 16 & 0xFF] ^ (roundKeys[rk] >>> 16)));
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[2][0]] >>> 8 & 0xFF] ^ (roundKeys[rk] >>> 8)));
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[3][0]] & 0xFF] ^ roundKeys[rk]));
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[0][1]] >>> 24] ^ (roundKeys[rk + 1] >>> 24)));
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[1][1]] >>> 16 & 0xFF] ^ (roundKeys[rk + 1] >>> 16)));
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[2][1]] >>> 8 & 0xFF] ^ (roundKeys[rk + 1] >>> 8)));
        out[col++] = (byte) ((roundKeys[rk + 1] ^ INV_SBOX[state[inverseTables[3][1]] & 0xFF]));
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[0][2]] >>> 24] ^ (roundKeys[rk + 2] >>> 24)));
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[1][2]] >>> 16 & 0xFF] ^ (roundKeys[rk + 2] >>> 16)));
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[2][2]] >>> 8 & 0xFF] ^ (roundKeys[rk + 2] >>> 8)));
        out[col++] = (byte) ((roundKeys[rk + 2] ^ INV_SBOX[state[inverseTables[3][2]] & 0xFF]));
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[0][3]] >>> 24] ^ (roundKeys[rk + 3] >>> 24)));
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[1][3]] >>> 16 & 0xFF] ^ (roundKeys[rk + 3] >>> 16)));
        out[col++] = (byte) ((INV_SBOX[state[inverseTables[2][3]] >>> 8 & 0xFF] ^ (roundKeys[rk + 3] >>> 8)));
        out[col] = (byte) ((roundKeys[rk + 3] ^ INV_SBOX[state[inverseTables[3][3]] & 0xFF]));
    }
}
