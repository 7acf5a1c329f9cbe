package org.solmerio.lib.commons.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.equals.IEquator;

/**
 * Computes the shortest edit script between two sequences with the O(ND) difference algorithm of Eugene W. Myers
 * ("An O(ND) Difference Algorithm and Its Variations", 1986).
 */
public class Diff {

	/** Returns the delta between the arrays, comparing elements with equals. */
	public static <T> Delta<T> computeDelta(T[] a, T[] b) {
		// Integer.MAX_VALUE as the limit means the real shortest script is always computed.
		return computeDelta(Arrays.asList(a), Arrays.asList(b), Integer.MAX_VALUE);
	}

	/**
	 * Returns the delta between the lists, comparing elements with equals. The computation stops once the delta would
	 * reach the given size; the delta returned then has at least this size (it replaces all elements).
	 */
	public static <T> Delta<T> computeDelta(List<T> a, List<T> b, int maxDeltaSize) {
		return computeDelta(a, b, maxDeltaSize, Objects::equals);
	}

	/** Like {@link #computeDelta(List, List, int)}, but elements are compared with the equator. */
	public static <T> Delta<T> computeDelta(List<T> a, List<T> b, int maxDeltaSize, IEquator<? super T> equator) {
		int n = a.size();
		int m = b.size();
		// The offset maps diagonals -(n + m) to n + m onto non-negative array indices.
		int offset = n + m + 1;
		// v[k + offset] is the furthest x reached on diagonal k = x - y
		int[] v = new int[2 * offset + 1];
		List<int[]> trace = new ArrayList<>();
		for (int d = 0; d <= n + m; d++) {
			// At the limit, the result is a full replacement of size n + m.
			if (d >= maxDeltaSize) {
				return replaceAll(n, m);
			}
			for (int k = -d; k <= d; k += 2) {
				int x;
				// Step down (an insertion) from diagonal k + 1 at the lower edge or when k + 1 got
				// further; otherwise step right (a deletion) from k - 1.
				if (k == -d || (k != d && v[offset + k - 1] < v[offset + k + 1])) {
					x = v[offset + k + 1];
				} else {
					x = v[offset + k - 1] + 1;
				}
				int y = x - k;
				// Follow the run of equal elements along the diagonal for free.
				while (x < n && y < m && equator.equals(a.get(x), b.get(y))) {
					x++;
					y++;
				}
				v[offset + k] = x;
				if (x >= n && y >= m) {
					// Entry d of the trace keeps diagonals -d to d, that is 2d + 1 values.
					trace.add(Arrays.copyOfRange(v, offset - d, offset + d + 1));
					return backtrack(trace, n, m);
				}
			}
			trace.add(Arrays.copyOfRange(v, offset - d, offset + d + 1));
		}
		throw new AssertionError("Myers' algorithm ends after at most n + m steps");
	}

	/** Creates the edit script from the furthest points stored for each edit distance. */
	private static <T> Delta<T> backtrack(List<int[]> trace, int n, int m) {
		List<Integer> positions = new ArrayList<>();
		int x = n;
		int y = m;
		// No entry is made at d = 0: from there back to the start only equal elements remain.
		for (int d = trace.size() - 1; d > 0; d--) {
			int[] previous = trace.get(d - 1);
			int k = x - y;
			// previous[i] holds diagonal i - (d - 1)
			boolean insertion = k == -d || (k != d && previous[k - 1 + d - 1] < previous[k + 1 + d - 1]);
			int previousK = insertion ? k + 1 : k - 1;
			int previousX = previous[previousK + d - 1];
			int previousY = previousX - previousK;
			if (insertion) {
				// Positions are shifted by one so that index 0 keeps a sign. For a = [x], b = [y]
				// the result is [-1, 1]: delete a[0], then insert b[0].
				positions.add(previousY + 1);
			} else {
				positions.add(-(previousX + 1));
			}
			x = previousX;
			y = previousY;
		}
		// Backtracking walks from the end, so the edits are reversed into sequence order.
		Collections.reverse(positions);
		return new Delta<>(positions);
	}

	/** Returns the delta that deletes all n old elements and inserts all m new ones. */
	private static <T> Delta<T> replaceAll(int n, int m) {
		List<Integer> positions = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			positions.add(-(i + 1));
		}
		for (int i = 0; i < m; i++) {
			positions.add(i + 1);
		}
		return new Delta<>(positions);
	}

	/**
	 * An edit script that turns the first sequence into the second, in sequence order. A positive position p means
	 * the element at index p - 1 of the second sequence is inserted; a negative position p means the element at
	 * index -p - 1 of the first sequence is deleted.
	 *
	 * @param <T>
	 *            the type of the sequence elements
	 */
	public static class Delta<T> {

		/** The positions of the edits. */
		private final int[] positions;

		/** Constructor. */
		private Delta(List<Integer> positions) {
			this.positions = positions.stream().mapToInt(Integer::intValue).toArray();
		}

		/** Returns the number of edits. */
		public int getSize() {
			return positions.length;
		}

		/** Returns the position of the i-th edit (see the class comment). */
		public int getPosition(int i) {
			return positions[i];
		}
	}
}
