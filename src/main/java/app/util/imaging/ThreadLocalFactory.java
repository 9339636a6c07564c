/*
 * Supplies per-thread values chosen by kind, created the first time each thread calls get. Each
 * thread gets its own date format, cipher or random instance and never shares it. Kind 3 gives an
 * executor bound to the calling thread's Looper.
 */
package app.util.imaging;

import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.impl.utils.executor.CameraXExecutors;

import com.google.crypto.tink.subtle.EngineFactory;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;

public final class ThreadLocalFactory extends ThreadLocal {
   public final int kind;

   public ThreadLocalFactory(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object initialValue() {
      switch(this.kind) {
      case 0:
         // Locale.US keeps digits and separators fixed regardless of device locale; kinds 0 to 2
         // use colons as date separators.
         return new SimpleDateFormat("yyyy:MM:dd", Locale.US);
      case 1:
         return new SimpleDateFormat("HH:mm:ss", Locale.US);
      case 2:
         return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
      case 3:
         ScheduledExecutorService executor;
         // The main thread reuses CameraX's main executor, another thread with a Looper gets a
         // handler executor, and a thread without a Looper gets null.
         if (Looper.myLooper() == Looper.getMainLooper()) {
            executor = CameraXExecutors.mainThreadExecutor();
         } else if (Looper.myLooper() != null) {
            Handler handler = new Handler(Looper.myLooper());
            executor = CameraXExecutors.newHandlerExecutor(handler);
         } else {
            executor = null;
         }

         return executor;
      case 4:
         try {
            return EngineFactory.CIPHER.getInstance("AES/GCM/NoPadding");
         } catch (GeneralSecurityException e) {
            // A missing cipher surfaces as an unchecked exception on that thread's first get.
            throw new IllegalStateException(e);
         }
      case 5:
         try {
            return EngineFactory.CIPHER.getInstance("AES/GCM-SIV/NoPadding");
         } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
         }
      case 6:
         return Boolean.FALSE;
      case 7:
         try {
            return EngineFactory.CIPHER.getInstance("AES/CTR/NoPadding");
         } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
         }
      case 8:
         try {
            return EngineFactory.CIPHER.getInstance("AES/ECB/NOPADDING");
         } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
         }
      case 9:
         try {
            return EngineFactory.CIPHER.getInstance("AES/CTR/NOPADDING");
         } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
         }
      case 10:
         Random secureRandom = new SecureRandom();
         // Drawing one value forces the generator to seed itself when the instance is created.
         secureRandom.nextLong();
         return secureRandom;
      case 11:
         return 0L;
      default:
         return new Random();
      }
   }
}
