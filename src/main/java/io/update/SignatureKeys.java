/*
 * Keeps one public key as Base64 text in a final class whose private constructor prevents
 * instances.
 */
package io.update;

/** Stand-in: the publisher's public key can't be had. This is an EC P-256 public key made once
 *  for this project (X.509, Base64 without wrapping); its private half was not kept. */
final class SignatureKeys {
    static final String PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEzeHbks4Xo/Q++PxsY+fvgxk7ywwPf84MRelSxBQpHe4meaXBmNNyspZgwMftEnBe/jAqPpDpUXz+e3UFww69RA==";

    private SignatureKeys() {}
}
