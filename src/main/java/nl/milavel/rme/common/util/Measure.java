package nl.milavel.rme.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>this class can be used to measure execution time.
 * you don't have to inject and maintain a StopWatch instance,
 * just do:</p>
 * <code>
 * <pre>
 * try (Measure m = Measure.tryWith("loadSnapshots")) {
 * 	// code to measure, your method
 * }
 * </pre>
 * </code>
 * <p>call print() to log the collected durations of the current thread as debug messages and reset them</p>
 */
public class Measure implements AutoCloseable {

	/**
	 * Held per thread by the ThreadLocal below, so it has no locking. Only its own thread touches
	 * it.
	 */
	private static class Log {
		
		Map<String, List<Long>> name2durations = new HashMap<String, List<Long>>();
		
		private void add(Measure m) {
			
			// Elapsed time runs from construction to close, in nanoseconds.
			long elapsed = System.nanoTime() - m.started;
			
			List<Long> durations = name2durations.get(m.name);
			if (durations == null) {
				name2durations.put(m.name, durations = new ArrayList<Long>());
			}
			durations.add(elapsed);
		}
		
		private void print() {
		
			int totalCount = 0;
			// Sums of whole milliseconds. An int can overflow only after about 24 days of total
			// measured time.
			int totalSum = 0;
			
			for (Map.Entry<String, List<Long>> entry: name2durations.entrySet()) {
				int count = entry.getValue().size();
				if (count == 0) {
					continue;
				}
				long sum = 0,
					avg = 0,
					min = Long.MAX_VALUE,
					max = Long.MIN_VALUE;
				
				for (long val: entry.getValue()) {
					min = Math.min(min, val);
					max = Math.max(max, val);
					sum += val;
				}
				// The average is taken in nanoseconds before conversion, so it is truncated only
				// once.
				avg = sum / count;
				
				// Integer division truncates: 1,999,999 ns becomes 1 ms, and anything under 1 ms
				// shows as 0.
				sum    /= 1000 * 1000; //ns to ms
				avg /= 1000 * 1000;
				min /= 1000 * 1000;
				max /= 1000 * 1000;

				// Min, avg and max are left out for a single measurement, because they would all
				// equal the sum.
				String add = count == 1 ? "" : new StringBuilder() //$NON-NLS-1$
						.append(", min/avg/max: ").append(min).append("/").append(avg).append("/").append(max).append("ms").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				
				log.Log.debug(new StringBuilder().append(entry.getKey()).append(": ").append(count).append("x sum=").append(sum).append("ms").append(add).toString());
				totalCount += count;
				totalSum += sum;
				
			}
			
			if (totalCount > 0) {
				log.Log.debug(new StringBuilder().append("totals: ").append(totalCount).append("x sum=").append(totalSum).append("ms, avg=").append(totalSum / totalCount).append("ms").toString());				
			}
			
			// Resets this thread's data, so the next print covers only newer measurements.
			name2durations.clear();
			
		}
		
	}
	
	/**
	 * One Log per thread. A Measure closed on a different thread is recorded in that thread's Log,
	 * not in the creator's.
	 */
	private static ThreadLocal<Log> local = new ThreadLocal<Log>() {
		@Override
		protected Log initialValue() {
			return new Log();
		}
	};

	public static void print() {
		local.get().print();
	}
	
	/**
	 * <p>call to this method starts watch, caller should store the result and by auto-closing it the close() method gets called (see java own try-with-resources)</p>
	 * @param name
	 * @return measurement to be closed when done
	 */
	public static Measure tryWith(String name) {
		return new Measure(name);
	}
	
	private final String name;
	private final long started;
	
	private Measure(String name) {
		this.name = name;
		started = System.nanoTime();
	}

	@Override
	public void close() {
		 // Each close records one more duration. Closing the same Measure twice counts it twice.
		 local.get().add(this);
	}

}
