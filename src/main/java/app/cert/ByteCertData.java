package app.cert;

import java.util.Arrays;

public final class ByteCertData extends CertDataStub {
    public final byte[] certBytes;

    public ByteCertData(byte[] bArr) {
        // Only the first 25 bytes feed the hash. Shorter input is zero-padded to 25.
        super(Arrays.copyOfRange(bArr, 0, 25));
        this.certBytes = bArr;
    }

    @Override
    public final byte[] getCertBytes() {
        return certBytes;
    }
}
