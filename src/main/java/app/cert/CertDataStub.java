package app.cert;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import n0.q_2;

/**
 * Equality and hashing use certHash, which is computed once from exactly 25 bytes. equals also
 * compares the full byte arrays when the hashes match.
 */
public abstract class CertDataStub extends v0.b implements q_2 {
    public final int certHash;

    public CertDataStub(byte[] bArr) {
        super("com.google.android.gms.common.internal.ICertData", 1);
        // Any length other than 25, including an empty array, throws IllegalArgumentException.
        if (bArr.length != 25) {
            throw new IllegalArgumentException();
        }
        this.certHash = Arrays.hashCode(bArr);
    }

    /**
     * Every Java platform must support ISO-8859-1, which writes one byte per char, so the
     * AssertionError is not expected to fire.
     */
    public static byte[] toIso88591Bytes(String str) {
        try {
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override 
    public final boolean equals(Object obj) {
        if (obj != null && (obj instanceof q_2)) {
            try {
                // keeps the RemoteException handler valid for the compiler
                if (false) {
                    throw (RemoteException) null;
                }
                q_2 other = (q_2) obj;
                // The cheap hash comparison comes first. The full byte comparison runs only when
                // both hashes are equal.
                if (((CertDataStub) other).certHash != this.certHash) {
                    return false;
                }
                return Arrays.equals(getCertBytes(), new u0.a_2(((CertDataStub) other).getCertBytes()).b);
            } catch (RemoteException e) {
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
                return false;
            }
        } else {
            return false;
        }
    }

    public abstract byte[] getCertBytes();

    @Override 
    public final boolean g(int i2, Parcel parcel, Parcel parcel2) {
        // Code 1 replies with the cert bytes wrapped in u0.a_2, and code 2 replies with the hash.
        // Any other code returns false.
        if (i2 == 1) {
            u0.a_2 dataWrapper = new u0.a_2(getCertBytes());
            // The no-exception header must precede the payload so the caller's readException sees
            // success before it reads the reply.
            parcel2.writeNoException();
            int ignored = w0.a_2.a;
            parcel2.writeStrongBinder(dataWrapper);
        } else if (i2 != 2) {
            return false;
        } else {
            parcel2.writeNoException();
            parcel2.writeInt(this.certHash);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.certHash;
    }
}
