/*
 * Computes summary statistics over a series of DC sync-difference samples. fromSamples is the only
 * way to get an instance. It makes two passes over the list: the first gathers sum, minimum,
 * maximum and the largest consecutive step, and the second gathers the variance around the mean.
 * It then derives the average sampling interval from the first and last timestamps.
 */
package com.calnovex.ethercat.master;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/// DC 同步差抖动统计,纯计算。
public final class DcJitterStats {
    /** 单个采样点 */
    public static final class Sample {
        public final Instant atUtc;
        public final int diffNs;
        public Sample(Instant atUtc, int diffNs) {
            this.atUtc = atUtc;
            this.diffNs = diffNs;
        }
    }

    public final int sampleCount;
    public final double meanNs;
    public final double sigmaNs;
    public final int peakToPeakNs;
    public final int maxStepNs;
    public final double meanSampleIntervalMs;
    public final Instant windowStartUtc;
    public final Instant windowEndUtc;

    private DcJitterStats(int sampleCount, double meanNs, double sigmaNs,
                          int peakToPeakNs, int maxStepNs,
                          double meanSampleIntervalMs,
                          Instant windowStartUtc, Instant windowEndUtc) {
        this.sampleCount = sampleCount;
        this.meanNs = meanNs;
        this.sigmaNs = sigmaNs;
        this.peakToPeakNs = peakToPeakNs;
        this.maxStepNs = maxStepNs;
        this.meanSampleIntervalMs = meanSampleIntervalMs;
        this.windowStartUtc = windowStartUtc;
        this.windowEndUtc = windowEndUtc;
    }

    /// 样本为 null 或少于 2 个时返回 null。
    public static DcJitterStats fromSamples(List<Sample> samples) {
        if (samples == null || samples.size() < 2) return null;
        int n = samples.size();
        double sum = 0;
        int imin = Integer.MAX_VALUE, imax = Integer.MIN_VALUE;
        int maxStep = 0;
        // Seeding prev with the first value keeps the step check at index 0 from running against
        // an unrelated number.
        int prev = samples.get(0).diffNs;
        for (int i = 0; i < n; i++) {
            int v = samples.get(i).diffNs;
            sum += v;
            if (v < imin) imin = v;
            if (v > imax) imax = v;
            if (i > 0) {
                // The step is the absolute change between neighbouring samples. For diffs 10, -5,
                // 20 the steps are 15 and 25, so maxStep is 25, and peakToPeak is 20 - (-5) = 25.
                int step = Math.abs(v - prev);
                if (step > maxStep) maxStep = step;
            }
            prev = v;
        }
        double mean = sum / n;
        double var = 0;
        for (int i = 0; i < n; i++) {
            double d = samples.get(i).diffNs - mean;
            var += d * d;
        }
        // Population standard deviation: the summed squares are divided by n, not n-1.
        double sigma = Math.sqrt(var / n);
        // The span runs from the first sample's time to the last, regardless of order, so
        // out-of-order timestamps give a smaller or negative span.
        long spanNs = Duration.between(samples.get(0).atUtc, samples.get(n - 1).atUtc).toNanos();
        // The span is spread over the n-1 gaps between samples. Three samples spanning 2 ms give a
        // 1.0 ms interval.
        double meanInterval = (spanNs / 1_000_000.0) / (n - 1);
        if (Double.isNaN(meanInterval) || Double.isInfinite(meanInterval)) meanInterval = 0;
        return new DcJitterStats(n, mean, sigma, imax - imin, maxStep, meanInterval,
                samples.get(0).atUtc, samples.get(n - 1).atUtc);
    }

    @Override
    public String toString() {
        return String.format("DcJitterStats{n=%d, mean=%.1fns, sigma=%.1fns, peakToPeak=%dns, maxStep=%dns, interval=%.0fms}",
                sampleCount, meanNs, sigmaNs, peakToPeakNs, maxStepNs, meanSampleIntervalMs);
    }
}
