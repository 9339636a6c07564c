/*
 * Certificate data handled over Binder. certHash is Arrays.hashCode of a 25-byte prefix and serves
 * as hashCode, as the zzc value and as the reply to transaction 2; subclasses supply the full
 * bytes. equals compares hashes with any zzaa first, then unwraps that object's zzd bytes and
 * compares them in full. zza answers transactions 1 and 2 and returns false for every other code.
 */
package app.errors;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzaa;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.common.zzb;
import com.google.android.gms.internal.common.zzc;

public abstract class GoogleCertificate extends zzb implements zzaa {
    public final int certHash;

    public GoogleCertificate(byte[] bArr) {
        super("com.google.android.gms.common.internal.ICertData");
        // A prefix of any other length throws IllegalArgumentException.
        Preconditions.checkArgument(bArr.length == 25);
        this.certHash = Arrays.hashCode(bArr);
    }

    public static byte[] getIsoBytes(String str) {
        try {
            // ISO-8859-1 is a charset every Java runtime must support, so this catch only turns an
            // impossible failure into an AssertionError.
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public abstract byte[] getCertBytes();

    @Override
    public final boolean equals(Object obj) {
        boolean isCertData = obj instanceof zzaa;
        try {
            if (isCertData) {
                zzaa other = (zzaa) obj;
                // The hash comparison runs first, so the other object's bytes are fetched through
                // zzd, which can throw RemoteException, only when the hashes match.
                if (other.zzc() == this.certHash) {
                    byte[] unwrapped = (byte[]) ObjectWrapper.unwrap(other.zzd());
                    return Arrays.equals(getCertBytes(), unwrapped);
                }
            }
            return false;
        } catch (RemoteException e) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.certHash;
    }

    @Override
    public final boolean zza(int code, Parcel parcel, Parcel parcel2, int flags) {
        // Code 1 replies with the wrapped full bytes and code 2 with certHash, each after
        // writeNoException. Any other code returns false and writes nothing.
        if (code != 1) {
            if (code != 2) {
                return false;
            }
            parcel2.writeNoException();
            parcel2.writeInt(this.certHash);
        } else {
            IObjectWrapper wrapper = ObjectWrapper.wrap(getCertBytes());
            parcel2.writeNoException();
            zzc.zze(parcel2, wrapper);
        }
        return true;
    }

    @Override
    public final int zzc() {
        return this.certHash;
    }

    @Override
    public final IObjectWrapper zzd() {
        return ObjectWrapper.wrap(getCertBytes());
    }
}
