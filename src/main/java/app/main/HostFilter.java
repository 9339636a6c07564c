package app.main;

import java.util.function.Predicate;

// Host predicate. Mode 0 compares the target host with the tested host:
// an exact match, or the target being a subdomain of it. Other modes
// defer to the activity's host check.
public final class HostFilter implements Predicate {

  public final int mode;
  public final Object target;

  public HostFilter(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public final boolean test(Object host) {
    switch (mode) {
      case 0:
        String allowed = (String) target;
        String candidate = (String) host;
        // Exact match, or the target host ends with "." plus the tested host.
        return allowed.equals(candidate) || allowed.endsWith("." + candidate);
      default:
        MainActivity activity = (MainActivity) target;
        String checkedHost = (String) host;
        return activity.isAllowedHost(checkedHost);
    }
  }
}
