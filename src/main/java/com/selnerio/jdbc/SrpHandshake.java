package com.selnerio.jdbc;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

/*
 * Client side of an SRP-style login.
 *
 * The server message starts with a 4-byte header (3 zero bytes and an algorithm code), followed by an
 * 8-byte salt and the server public value B. The constructor derives the session key (K) and the client
 * proof (M1); copyProofTo writes the proof and the client public value.
 */

final class SrpHandshake {

    /**
     * One generator is shared by all handshakes and is used only to draw the private exponent a.
     */
    private static final SecureRandom random = new SecureRandom();

    // Modulus size in bits, by algorithm index
    private static final int[] keyBits = {1024, 0, 2048};

    private static final BigInteger[] moduli = new BigInteger[]{
            new BigInteger(1, new byte[]{   // N (1024-bit)
                    (byte)0xee, (byte)0xaf, (byte)0x0a, (byte)0xb9, (byte)0xad, (byte)0xb3,
                    (byte)0x8d, (byte)0xd6, (byte)0x9c, (byte)0x33, (byte)0xf8, (byte)0x0a,
                    (byte)0xfa, (byte)0x8f, (byte)0xc5, (byte)0xe8, (byte)0x60, (byte)0x72,
                    (byte)0x61, (byte)0x87, (byte)0x75, (byte)0xff, (byte)0x3c, (byte)0x0b,
                    (byte)0x9e, (byte)0xa2, (byte)0x31, (byte)0x4c, (byte)0x9c, (byte)0x25,
                    (byte)0x65, (byte)0x76, (byte)0xd6, (byte)0x74, (byte)0xdf, (byte)0x74,
                    (byte)0x96, (byte)0xea, (byte)0x81, (byte)0xd3, (byte)0x38, (byte)0x3b,
                    (byte)0x48, (byte)0x13, (byte)0xd6, (byte)0x92, (byte)0xc6, (byte)0xe0,
                    (byte)0xe0, (byte)0xd5, (byte)0xd8, (byte)0xe2, (byte)0x50, (byte)0xb9,
                    (byte)0x8b, (byte)0xe4, (byte)0x8e, (byte)0x49, (byte)0x5c, (byte)0x1d,
                    (byte)0x60, (byte)0x89, (byte)0xda, (byte)0xd1, (byte)0x5d, (byte)0xc7,
                    (byte)0xd7, (byte)0xb4, (byte)0x61, (byte)0x54, (byte)0xd6, (byte)0xb6,
                    (byte)0xce, (byte)0x8e, (byte)0xf4, (byte)0xad, (byte)0x69, (byte)0xb1,
                    (byte)0x5d, (byte)0x49, (byte)0x82, (byte)0x55, (byte)0x9b, (byte)0x29,
                    (byte)0x7b, (byte)0xcf, (byte)0x18, (byte)0x85, (byte)0xc5, (byte)0x29,
                    (byte)0xf5, (byte)0x66, (byte)0x66, (byte)0x0e, (byte)0x57, (byte)0xec,
                    (byte)0x68, (byte)0xed, (byte)0xbc, (byte)0x3c, (byte)0x05, (byte)0x72,
                    (byte)0x6c, (byte)0xc0, (byte)0x2f, (byte)0xd4, (byte)0xcb, (byte)0xf4,
                    (byte)0x97, (byte)0x6e, (byte)0xaa, (byte)0x9a, (byte)0xfd, (byte)0x51,
                    (byte)0x38, (byte)0xfe, (byte)0x83, (byte)0x76, (byte)0x43, (byte)0x5b,
                    (byte)0x9f, (byte)0xc6, (byte)0x1d, (byte)0x2f, (byte)0xc0, (byte)0xeb,
                    (byte)0x06, (byte)0xe3 }),
            null,                           // No group for this index
            new BigInteger(1, new byte[]{   // N (2048-bit)
                    (byte)0xac, (byte)0x6b, (byte)0xdb, (byte)0x41, (byte)0x32, (byte)0x4a,
                    (byte)0x9a, (byte)0x9b, (byte)0xf1, (byte)0x66, (byte)0xde, (byte)0x5e,
                    (byte)0x13, (byte)0x89, (byte)0x58, (byte)0x2f, (byte)0xaf, (byte)0x72,
                    (byte)0xb6, (byte)0x65, (byte)0x19, (byte)0x87, (byte)0xee, (byte)0x07,
                    (byte)0xfc, (byte)0x31, (byte)0x92, (byte)0x94, (byte)0x3d, (byte)0xb5,
                    (byte)0x60, (byte)0x50, (byte)0xa3, (byte)0x73, (byte)0x29, (byte)0xcb,
                    (byte)0xb4, (byte)0xa0, (byte)0x99, (byte)0xed, (byte)0x81, (byte)0x93,
                    (byte)0xe0, (byte)0x75, (byte)0x77, (byte)0x67, (byte)0xa1, (byte)0x3d,
                    (byte)0xd5, (byte)0x23, (byte)0x12, (byte)0xab, (byte)0x4b, (byte)0x03,
                    (byte)0x31, (byte)0x0d, (byte)0xcd, (byte)0x7f, (byte)0x48, (byte)0xa9,
                    (byte)0xda, (byte)0x04, (byte)0xfd, (byte)0x50, (byte)0xe8, (byte)0x08,
                    (byte)0x39, (byte)0x69, (byte)0xed, (byte)0xb7, (byte)0x67, (byte)0xb0,
                    (byte)0xcf, (byte)0x60, (byte)0x95, (byte)0x17, (byte)0x9a, (byte)0x16,
                    (byte)0x3a, (byte)0xb3, (byte)0x66, (byte)0x1a, (byte)0x05, (byte)0xfb,
                    (byte)0xd5, (byte)0xfa, (byte)0xaa, (byte)0xe8, (byte)0x29, (byte)0x18,
                    (byte)0xa9, (byte)0x96, (byte)0x2f, (byte)0x0b, (byte)0x93, (byte)0xb8,
                    (byte)0x55, (byte)0xf9, (byte)0x79, (byte)0x93, (byte)0xec, (byte)0x97,
                    (byte)0x5e, (byte)0xea, (byte)0xa8, (byte)0x0d, (byte)0x74, (byte)0x0a,
                    (byte)0xdb, (byte)0xf4, (byte)0xff, (byte)0x74, (byte)0x73, (byte)0x59,
                    (byte)0xd0, (byte)0x41, (byte)0xd5, (byte)0xc3, (byte)0x3e, (byte)0xa7,
                    (byte)0x1d, (byte)0x28, (byte)0x1e, (byte)0x44, (byte)0x6b, (byte)0x14,
                    (byte)0x77, (byte)0x3b, (byte)0xca, (byte)0x97, (byte)0xb4, (byte)0x3a,
                    (byte)0x23, (byte)0xfb, (byte)0x80, (byte)0x16, (byte)0x76, (byte)0xbd,
                    (byte)0x20, (byte)0x7a, (byte)0x43, (byte)0x6c, (byte)0x64, (byte)0x81,
                    (byte)0xf1, (byte)0xd2, (byte)0xb9, (byte)0x07, (byte)0x87, (byte)0x17,
                    (byte)0x46, (byte)0x1a, (byte)0x5b, (byte)0x9d, (byte)0x32, (byte)0xe6,
                    (byte)0x88, (byte)0xf8, (byte)0x77, (byte)0x48, (byte)0x54, (byte)0x45,
                    (byte)0x23, (byte)0xb5, (byte)0x24, (byte)0xb0, (byte)0xd5, (byte)0x7d,
                    (byte)0x5e, (byte)0xa7, (byte)0x7a, (byte)0x27, (byte)0x75, (byte)0xd2,
                    (byte)0xec, (byte)0xfa, (byte)0x03, (byte)0x2c, (byte)0xfb, (byte)0xdb,
                    (byte)0xf5, (byte)0x2f, (byte)0xb3, (byte)0x78, (byte)0x61, (byte)0x60,
                    (byte)0x27, (byte)0x90, (byte)0x04, (byte)0xe5, (byte)0x7a, (byte)0xe6,
                    (byte)0xaf, (byte)0x87, (byte)0x4e, (byte)0x73, (byte)0x03, (byte)0xce,
                    (byte)0x53, (byte)0x29, (byte)0x9c, (byte)0xcc, (byte)0x04, (byte)0x1c,
                    (byte)0x7b, (byte)0xc3, (byte)0x08, (byte)0xd8, (byte)0x2a, (byte)0x56,
                    (byte)0x98, (byte)0xf3, (byte)0xa8, (byte)0xd0, (byte)0xc3, (byte)0x82,
                    (byte)0x71, (byte)0xae, (byte)0x35, (byte)0xf8, (byte)0xe9, (byte)0xdb,
                    (byte)0xfb, (byte)0xb6, (byte)0x94, (byte)0xb5, (byte)0xc8, (byte)0x03,
                    (byte)0xd8, (byte)0x9f, (byte)0x7a, (byte)0xe4, (byte)0x35, (byte)0xde,
                    (byte)0x23, (byte)0x6d, (byte)0x52, (byte)0x5f, (byte)0x54, (byte)0x75,
                    (byte)0x9b, (byte)0x65, (byte)0xe3, (byte)0x72, (byte)0xfc, (byte)0xd6,
                    (byte)0x8e, (byte)0xf2, (byte)0x0f, (byte)0xa7, (byte)0x11, (byte)0x1f,
                    (byte)0x9e, (byte)0x4a, (byte)0xff, (byte)0x73 })};

    // Factor applied to generator^x when computing S
    private static final BigInteger[] multipliers = new BigInteger[]{
            new BigInteger(1, new byte[]{   // for the 1024-bit group
                    (byte)0x75, (byte)0x56, (byte)0xaa, (byte)0x04, (byte)0x5a, (byte)0xef,
                    (byte)0x2c, (byte)0xdd, (byte)0x07, (byte)0xab, (byte)0xaf, (byte)0x0f,
                    (byte)0x66, (byte)0x5c, (byte)0x3e, (byte)0x81, (byte)0x89, (byte)0x13,
                    (byte)0x18, (byte)0x6f }),
            null,                           // No group for this index
            new BigInteger(1, new byte[]{   // for the 2048-bit group
                    (byte)0xa5, (byte)0x63, (byte)0x03, (byte)0xf3, (byte)0x2c, (byte)0x60,
                    (byte)0xe5, (byte)0x99, (byte)0xe8, (byte)0x2c, (byte)0x39, (byte)0x6f,
                    (byte)0x0d, (byte)0x57, (byte)0xf1, (byte)0xb3, (byte)0x44, (byte)0xa7,
                    (byte)0x31, (byte)0x3c })};

    // Base of the exponentiations modulo N
    private static final BigInteger[] generators = new BigInteger[]{
            new BigInteger("2"), null, new BigInteger("2") };

    // First input to the proof hash, by algorithm index
    private static final byte[][] proofPrefixes = new byte[][]{
            new byte[]{(byte)0xa2, (byte)0xb4, (byte)0x7c, (byte)0x5c, (byte)0x98, (byte)0xbe, (byte)0xd5, (byte)0x85, (byte)0xa0, (byte)0x44, (byte)0x70, (byte)0x37, (byte)0x11, (byte)0xed, (byte)0x7d, (byte)0x3e, (byte)0x85, (byte)0xb7, (byte)0xa8, (byte)0xb7},
            new byte[]{},
            new byte[]{(byte)0x4d, (byte)0x4c, (byte)0x91, (byte)0x19, (byte)0x74, (byte)0xba, (byte)0xa4, (byte)0x43, (byte)0x81, (byte)0x62, (byte)0x45, (byte)0x5a, (byte)0xd0, (byte)0x56, (byte)0xe7, (byte)0x6c, (byte)0xcb, (byte)0xda, (byte)0x35, (byte)0x1e}};

    // clientPublic holds the value generator^a mod N, for a fresh random a, that copyProofTo writes after the proof.
    private BigInteger modulus, multiplier, generator, clientPublic;

    /**
     * The size in bits comes from keyBits, and keyLength / 8 is the padded byte width of the
     * public values: 128 bytes for the 1024-bit group, 256 for the 2048-bit group.
     */
    private int keyLength;

    /**
     * Each handshake has its own digest, and every hash below resets it first. getInstance can
     * throw a checked exception, which Java allows in a field initializer only because the
     * constructor declares throws Exception.
     */
    private MessageDigest digest = MessageDigest.getInstance("SHA-256");

    /**
     * Both arrays hold a SHA-256 output of 32 bytes, and copyProofTo relies on that length for
     * proof.
     */
    private byte[] sessionKey, proof;

    // I is the identity (user name), P is the password.

    SrpHandshake(byte[] message, int messageOffset, int messageLength, byte[] I, byte[] P) throws Exception {
        // 4 header bytes plus the 8 salt bytes are the minimum. With exactly 12, B is empty,
        // parses as zero and is rejected at the multiple-of-N check.
        if (messageLength < 12)
            throw new Exception("Illegal argument");
        // The code byte is read as unsigned (0..255) before it becomes a table index.
        int algorithm = message[messageOffset + 3] & 0xff;
        // Codes are 1-based. Code 1 gives index 0, and both 3 and 4 give index 2. Code 2 gives
        // index 1, whose tables are null, so it fails at the null check below. Code 0 becomes -1
        // and is rejected on the next line.
        if (--algorithm == 3)
            algorithm = 2; // Map to next legal value
        // All three leading header bytes must be zero, in addition to the index being in range.
        if (algorithm < 0 || algorithm >= moduli.length || (message[messageOffset] | message[messageOffset + 1] | message[messageOffset + 2]) != 0)
            throw new Exception("Illegal algorithm");
        modulus = moduli[algorithm];
        multiplier = multipliers[algorithm];
        generator = generators[algorithm];
        keyLength = keyBits[algorithm];
        // Index 1 passes the range check, so the null entry is what rejects it.
        if (modulus == null)
            throw new Exception("Illegal algorithm"); // Without N there is actually no SRP
        // The salt is always 8 bytes. Everything after byte 12 is B, whatever its length.
        byte[] s = new byte[8], B = new byte[messageLength - 12];
        System.arraycopy(message, messageOffset + 4, s, 0, 8);
        // The source offset is messageOffset + 12, just past the header and the salt.
        System.arraycopy(message, 4 + messageOffset + 8, B, 0, messageLength - 12);
        BigInteger serverPublic = new BigInteger(1, B);
        // A B that is zero modulo N is refused before any secret-dependent work is done.
        if (serverPublic.mod(modulus).signum() == 0)
            throw new Exception("Login denied"); // Server value is a multiple of N
        BigInteger a, exponent;
        // a is drawn uniformly from [0, 2^keyLength), and zero is drawn again so the public value
        // is never generator^0 = 1.
        do {
            a = new BigInteger(keyLength, random);
        } while (a.signum() == 0);
        // This must be computed before u, because u hashes it.
        clientPublic = generator.modPow(a, modulus);
        // The x-value is the hash of the salt, the identity and the password, each of the latter two followed by a zero byte.
        digest.reset();
        digest.update(s); digest.update(I); digest.update((byte)0); digest.update(P); digest.update((byte)0);
        BigInteger x = new BigInteger(1, digest.digest()), u;
        digest.reset();
        // u hashes both public values as fixed-width unsigned numbers, clientPublic first. The
        // width and the order must match the server's computation.
        updateDigestPadded(clientPublic, keyLength / 8);
        updateDigestPadded(serverPublic, keyLength / 8);
        u = new BigInteger(1, digest.digest());
        // The exponent is not reduced; modPow accepts it at full size.
        exponent = a.add(u.multiply(x));
        // S = (B - multiplier * generator^x) ^ (a + u*x) mod N
        BigInteger sharedSecret = serverPublic.subtract(multiplier.multiply(generator.modPow(x, modulus))).modPow(exponent, modulus);
        // Keep the key K = sha256(S) as session key
        digest.reset();
        // A padded size of 0 adds no zero bytes and only drops a sign byte, so K hashes the
        // minimal unsigned big-endian bytes of S.
        updateDigestPadded(sharedSecret, 0);
        sessionKey = digest.digest();
        // Compute and save M1 = sha256(proofPrefixes[algorithm] . sha256(I) . s . clientPublic . B . K) which is sent to the server
        digest.reset(); byte[] identityHash = digest.digest(I); digest.reset(); digest.update(proofPrefixes[algorithm]); digest.update(identityHash); digest.update(s);
        // These use the same padding and order as the hash for u.
        updateDigestPadded(clientPublic, keyLength / 8); updateDigestPadded(serverPublic, keyLength / 8);
        // digest(sessionKey) appends K and finishes the hash, so the proof is 32 bytes.
        proof = digest.digest(sessionKey);
        // M2 = sha256(clientPublic . M1 . K) is computed but not kept
        digest.reset(); updateDigestPadded(clientPublic, keyLength / 8); digest.update(proof); digest.digest(sessionKey);
    }
    
    // Writes the 32-byte proof followed by clientPublic without a sign byte; returns the number of bytes written
    final int copyProofTo(byte[] data, int offset) {
        // The caller must leave room for 32 + keyLength / 8 bytes at offset.
        System.arraycopy(proof, 0, data, offset, 32);
        byte[] v = clientPublic.toByteArray();
        // toByteArray adds a leading zero when the top bit is set, and that byte is skipped. For
        // example, a 1024-bit value with its top bit set gives 129 bytes, 128 are written, and 160
        // is returned.
        int signExtension = v[0] == 0 ? 1 : 0;
        // The value is not padded, so it can be shorter than keyLength / 8 when its leading bytes
        // are zero.
        System.arraycopy(v, signExtension, data, offset + 32, v.length - signExtension);
        return 32 + v.length - signExtension;
    }

    /**
     * This hashes value as unsigned big-endian, left-padded with zero bytes to paddedSize. A
     * longer value is hashed in full and never truncated. For example, with paddedSize 128, 126
     * bytes get 2 zeros first, and 129 bytes beginning with a sign byte hash as 128 bytes.
     */
    private void updateDigestPadded(BigInteger value, int paddedSize) {
        byte[] bytes = value.toByteArray();
        int excessLength = bytes.length - paddedSize;
        // At exactly paddedSize, any leading zero sign byte equals the single pad byte it would
        // otherwise need.
        if (excessLength == 0)
            digest.update(bytes);
        else {
            int signExtension = bytes[0] == 0 ? 1 : 0;
            for (int p = 0; p < paddedSize - (bytes.length - signExtension); p++)
                digest.update((byte)0);
            digest.update(bytes, signExtension, bytes.length - signExtension);
        }
    }

}
