package app.util.imaging;

/**
 * Reports an object that becomes unreachable while still open (the shape of CameraX's
 * package-private CloseGuardHelper.CloseGuardImpl).
 */
public interface CloseGuardImpl {
   void close();

   void warnIfOpen();

   void open(String closer);
}
