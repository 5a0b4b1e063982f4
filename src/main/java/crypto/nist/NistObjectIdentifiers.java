/*
 * Defines object identifiers under 2.16.840.1.101.3.4 in three subtrees: arc 2 for hash and HMAC
 * entries, arc 1 for AES-named and further entries, and arc 3 for signature entries. Each constant
 * comes from a parent through branch, which adds one decimal arc. The tree's shape therefore rests
 * on the parent each constant uses and the string passed to branch.
 */
package crypto.nist;

import oid.ObjectIdentifier;

public interface NistObjectIdentifiers {

    /**
     * Root of every identifier here. Interface fields initialize from top to bottom, so each
     * parent sits above the constants that branch from it.
     */
    public static final ObjectIdentifier nistAlgorithm = new ObjectIdentifier("2.16.840.1.101.3.4");

    /** 2.16.840.1.101.3.4.2 */
    public static final ObjectIdentifier hashAlgorithms = nistAlgorithm.branch("2");

    /**
     * Arcs 1 to 12 run in sequence, so sha256 is 2.16.840.1.101.3.4.2.1 and shake256 is
     * 2.16.840.1.101.3.4.2.12.
     */
    public static final ObjectIdentifier sha256 = hashAlgorithms.branch("1");
    public static final ObjectIdentifier sha384 = hashAlgorithms.branch("2");
    public static final ObjectIdentifier sha512 = hashAlgorithms.branch("3");
    public static final ObjectIdentifier sha224 = hashAlgorithms.branch("4");
    public static final ObjectIdentifier sha512_224 = hashAlgorithms.branch("5");
    public static final ObjectIdentifier sha512_256 = hashAlgorithms.branch("6");
    public static final ObjectIdentifier sha3_224 = hashAlgorithms.branch("7");
    public static final ObjectIdentifier sha3_256 = hashAlgorithms.branch("8");
    public static final ObjectIdentifier sha3_384 = hashAlgorithms.branch("9");
    public static final ObjectIdentifier sha3_512 = hashAlgorithms.branch("10");
    public static final ObjectIdentifier shake128 = hashAlgorithms.branch("11");
    public static final ObjectIdentifier shake256 = hashAlgorithms.branch("12");

    /**
     * HMAC entries continue the same hash arc at 13 to 16 rather than opening a new subtree.
     */
    public static final ObjectIdentifier hmacSha3_224 = hashAlgorithms.branch("13");
    public static final ObjectIdentifier hmacSha3_256 = hashAlgorithms.branch("14");
    public static final ObjectIdentifier hmacSha3_384 = hashAlgorithms.branch("15");
    public static final ObjectIdentifier hmacSha3_512 = hashAlgorithms.branch("16");

    /**
     * Arcs 17 to 20 are the last entries in the hash subtree.
     */
    public static final ObjectIdentifier hmacSha512_224Variant = hashAlgorithms.branch("17");
    public static final ObjectIdentifier hmacSha512_256Variant = hashAlgorithms.branch("18");
    public static final ObjectIdentifier hmacSha3Variant19 = hashAlgorithms.branch("19");
    public static final ObjectIdentifier hmacSha3Variant20 = hashAlgorithms.branch("20");

    /**
     * AES subtree at 2.16.840.1.101.3.4.1. Its children use arcs 1 to 8, 21 to 28 and 41 to 48,
     * skipping 9 to 20 and 29 to 40.
     */
    public static final ObjectIdentifier aes = nistAlgorithm.branch("1");

    /** 2.16.840.1.101.3.4.1.1 -- 2.16.840.1.101.3.4.1.48 */
    public static final ObjectIdentifier aes128Ecb = aes.branch("1");

    public static final ObjectIdentifier aes192Ecb = aes.branch("2");
    public static final ObjectIdentifier aes256Ecb = aes.branch("3");
    public static final ObjectIdentifier aes128Cbc = aes.branch("4");
    public static final ObjectIdentifier aes192Cbc = aes.branch("5");
    public static final ObjectIdentifier aes256Cbc = aes.branch("6");
    /**
     * OFB has only two entries here, at arcs 7 and 8 for the 128 and 256 names.
     */
    public static final ObjectIdentifier aes128Ofb = aes.branch("7");
    public static final ObjectIdentifier aes256Ofb = aes.branch("8");

    public static final ObjectIdentifier aes128Cfb = aes.branch("21");
    public static final ObjectIdentifier aes192Cfb = aes.branch("22");
    public static final ObjectIdentifier aes256Cfb = aes.branch("23");

    public static final ObjectIdentifier aes128Wrap = aes.branch("24");
    public static final ObjectIdentifier aes192Wrap = aes.branch("25");
    public static final ObjectIdentifier aes256Wrap = aes.branch("26");

    public static final ObjectIdentifier aes128Gcm = aes.branch("27");
    public static final ObjectIdentifier aes256Gcm = aes.branch("28");

    /**
     * These signature-named constants branch from aes, not from signatureAlgorithms, giving arcs
     * 2.16.840.1.101.3.4.1.41 to 2.16.840.1.101.3.4.1.46.
     */
    public static final ObjectIdentifier dsaWithSha3_224 = aes.branch("41");
    public static final ObjectIdentifier dsaWithSha3_256 = aes.branch("42");
    public static final ObjectIdentifier dsaWithSha3_384 = aes.branch("43");
    public static final ObjectIdentifier dsaWithSha3_512 = aes.branch("44");
    public static final ObjectIdentifier dsaWithSha512_224 = aes.branch("45");
    public static final ObjectIdentifier dsaWithSha512_256 = aes.branch("46");

    /**
     * Arcs 47 and 48 close the aes subtree.
     */
    public static final ObjectIdentifier dsaWithSha3Variant47 = aes.branch("47");
    public static final ObjectIdentifier dsaWithSha3Variant48 = aes.branch("48");

    /** 2.16.840.1.101.3.4.3 */
    public static final ObjectIdentifier signatureAlgorithms = nistAlgorithm.branch("3");

    /**
     * Same object as signatureAlgorithms, not a child, so dsaSha3_1 is 2.16.840.1.101.3.4.3.1
     * rather than one arc deeper.
     */
    public static final ObjectIdentifier dsaSignatures = signatureAlgorithms;

    public static final ObjectIdentifier dsaSha3_1 = dsaSignatures.branch("1");
    public static final ObjectIdentifier dsaSha3_2 = dsaSignatures.branch("2");
    public static final ObjectIdentifier dsaSha3_3 = dsaSignatures.branch("3");
    public static final ObjectIdentifier dsaSha3_4= dsaSignatures.branch("4");

    /**
     * Arcs 5 to 16 continue directly under the signature arc, after the first four.
     */
    public static final ObjectIdentifier dsaSha3_5 = dsaSignatures.branch("5");
    public static final ObjectIdentifier dsaSha3_6 = dsaSignatures.branch("6");
    public static final ObjectIdentifier dsaSha3_7 = dsaSignatures.branch("7");
    public static final ObjectIdentifier dsaSha3_8 = dsaSignatures.branch("8");
    public static final ObjectIdentifier dsaSha3_9 = dsaSignatures.branch("9");
    public static final ObjectIdentifier dsaSha3_10 = dsaSignatures.branch("10");
    public static final ObjectIdentifier dsaSha3_11 = dsaSignatures.branch("11");
    public static final ObjectIdentifier dsaSha3_12 = dsaSignatures.branch("12");
    public static final ObjectIdentifier dsaSha3_13 = dsaSignatures.branch("13");
    public static final ObjectIdentifier dsaSha3_14 = dsaSignatures.branch("14");
    public static final ObjectIdentifier dsaSha3_15 = dsaSignatures.branch("15");
    public static final ObjectIdentifier dsaSha3_16 = dsaSignatures.branch("16");
}
