/*
 * Hashes the first 25 bytes, which copyOfRange zero-pads if the array is shorter, but exposes and
 * compares the whole array, stored without a copy.
 */
package app.errors;

import java.util.Arrays;

public final class CertificateBytes extends GoogleCertificate {
    public final byte[] bytes;

    public CertificateBytes(byte[] bArr) {
        super(Arrays.copyOfRange(bArr, 0, 25));
        this.bytes = bArr;
    }

    @Override
    public final byte[] getCertBytes() {
        return this.bytes;
    }
}
