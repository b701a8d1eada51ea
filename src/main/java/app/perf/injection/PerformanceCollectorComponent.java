package app.perf.injection;

import com.google.firebase.perf.FirebasePerformance;

/** What PerformanceComponent's builder hands out: the one collector of the component. */
public interface PerformanceCollectorComponent {
  FirebasePerformance getPerformanceCollector();
}
