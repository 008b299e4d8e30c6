/*
 * Stand-in for the database server: the server side of the driver's SRP login.
 */
package standin;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The counterpart of the driver's SrpHandshake, with its 2048-bit group (algorithm code 3), its
 * base 2, its factor k and its 20-byte constant, all hashing with SHA-256:
 * x = H(s | I | 0 | P | 0), v = g^x, B = k*v + g^b, u = H(PAD(A) | PAD(B)), S = (A * v^u)^b,
 * K = H(S), M1 = H(C | H(I) | s | PAD(A) | PAD(B) | K). PAD is 256 bytes; S is hashed as its
 * shortest unsigned bytes. I is the identity sent to the driver and P the password's NCHAR bytes.
 */
final class Srp {

    static final int ALGORITHM = 3;
    private static final int WIDTH = 256;

    private static final BigInteger N = new BigInteger(
            "ac6bdb41324a9a9bf166de5e1389582faf72b6651987ee07fc3192943db56050a37329cbb4a099ed8193e0757767a13dd5"
            + "2312ab4b03310dcd7f48a9da04fd50e8083969edb767b0cf6095179a163ab3661a05fbd5faaae82918a9962f0b93b855"
            + "f97993ec975eeaa80d740adbf4ff747359d041d5c33ea71d281e446b14773bca97b43a23fb801676bd207a436c6481f1"
            + "d2b9078717461a5b9d32e688f87748544523b524b0d57d5ea77a2775d2ecfa032cfbdbf52fb3786160279004e57ae6af"
            + "874e7303ce53299ccc041c7bc308d82a5698f3a8d0c38271ae35f8e9dbfbb694b5c803d89f7ae435de236d525f54759b"
            + "65e372fcd68ef20fa7111f9e4aff73", 16);
    private static final BigInteger G = BigInteger.TWO;
    private static final BigInteger K = new BigInteger("a56303f32c60e599e82c396f0d57f1b344a7313c", 16);
    private static final byte[] C = HexFormat.of().parseHex("4d4c911974baa4438162455ad056e76ccbda351e");

    private static final SecureRandom random = new SecureRandom();

    /** What the server keeps for a user: the identity it sends, the salt and the verifier. */
    static final class Verifier {
        final byte[] identity;
        final byte[] salt;
        final BigInteger v;

        private Verifier(byte[] identity, byte[] salt, BigInteger v) {
            this.identity = identity;
            this.salt = salt;
            this.v = v;
        }
    }

    /** The verifier for an identity and password, with a fresh salt. */
    static Verifier verifier(byte[] identity, byte[] password) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        BigInteger x = new BigInteger(1, hash(salt, identity, new byte[1], password, new byte[1]));
        return new Verifier(identity, salt, G.modPow(x, N));
    }

    /** A verifier no password matches, so that an unknown user looks like a known one. */
    static Verifier unknown(byte[] identity) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        return new Verifier(identity, salt, G.modPow(new BigInteger(WIDTH * 8, random), N));
    }

    private final Verifier user;
    private final BigInteger b;
    private final BigInteger B;

    Srp(Verifier user) {
        this.user = user;
        BigInteger pb, pB;
        do {
            pb = new BigInteger(WIDTH * 8, random);
            pB = K.multiply(user.v).add(G.modPow(pb, N)).mod(N);
        } while (pb.signum() == 0 || pB.signum() == 0);
        b = pb;
        B = pB;
    }

    /** The identity the driver is sent and hashes. */
    byte[] identity() {
        return user.identity;
    }

    /** The driver's blob: header 0,0,0,algorithm, the 8-byte salt, then B. */
    byte[] blob() {
        byte[] blob = new byte[12 + WIDTH];
        blob[3] = ALGORITHM;
        System.arraycopy(user.salt, 0, blob, 4, 8);
        System.arraycopy(pad(B), 0, blob, 12, WIDTH);
        return blob;
    }

    /** Checks the driver's answer: the 32-byte proof M1 followed by A. */
    boolean check(byte[] auth) {
        if (auth.length <= 32)
            return false;
        BigInteger A = new BigInteger(1, Arrays.copyOfRange(auth, 32, auth.length));
        if (A.mod(N).signum() == 0)
            return false;
        byte[] padA = pad(A), padB = pad(B);
        BigInteger u = new BigInteger(1, hash(padA, padB));
        if (u.signum() == 0)
            return false;
        BigInteger S = A.multiply(user.v.modPow(u, N)).modPow(b, N);
        byte[] key = hash(unsigned(S));
        byte[] m1 = hash(C, hash(user.identity), user.salt, padA, padB, key);
        return MessageDigest.isEqual(m1, Arrays.copyOf(auth, 32));
    }

    private static byte[] hash(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts)
                d.update(p);
            return d.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value as exactly WIDTH unsigned big-endian bytes. */
    private static byte[] pad(BigInteger value) {
        byte[] u = unsigned(value);
        byte[] p = new byte[WIDTH];
        System.arraycopy(u, 0, p, WIDTH - u.length, u.length);
        return p;
    }

    /** The value's shortest unsigned big-endian bytes (none for zero). */
    private static byte[] unsigned(BigInteger value) {
        byte[] b = value.toByteArray();
        return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
