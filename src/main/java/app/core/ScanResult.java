/*
 * Holds one color reading: a Lab value, the raw Lab samples behind it, a lightness score and
 * metadata. The Builder sets the stored fields, and addSamples then recomputes timestamp, sample
 * count, samples, Lab and lightness from a new batch. Each sample is scored from its a and b
 * values with a model-specific linear fit; samples far from the median score are dropped and the
 * rest averaged. Display methods show the score clamped to 22 through 31.
 */
package app.core;

import android.graphics.Color;

import com.zenvetra.dalsatra_lib.SensorConnection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScanResult {
	/**
	 * Model key used when none is given, both as the Builder default and by setDeviceType(null).
	 */
	private static final String DEFAULT_DEVICE_TYPE = SensorConnection.NixModel.pro.key;

	// Linear fit per device model; results below 22 or above 31 are pushed to 21 or 32
	private static double computeLightness(double a, double b, String deviceType) {
		double weightA = 0.0;
		double weightB = 0.0;
		double bias = 0.0;
		double computedLightness = 0.0;

		// Only the two known model keys have weights; any other key returns -1.0 for every sample,
		// so addSamples keeps them all and stores lightness -1.0.
		if (deviceType.contentEquals(SensorConnection.NixModel.pro.key)) {
			weightA = 0.867291938463218;
			weightB = -0.191061455773064;
			bias = 18.3270955436203;
		} else if (deviceType.contentEquals(SensorConnection.NixModel.pro2.key)) {
			weightA = 0.682758011036622;
			weightB = 0.0764032575083913;
			bias = 18.559144756342;
		} else {
			return -1.0;
		}

		// For a pro reading with a = 10 and b = 5: 8.673 - 0.955 + 18.327 = 26.045, inside the
		// range, so it is returned unchanged.
		computedLightness = weightA * a + weightB * b + bias;

		if (computedLightness < 22.0) {
			return 21.0;
		} else if (computedLightness > 31.0) {
			return 32.0;
		}

		return computedLightness;
	}

	public int index;
	public double lightness;
	public long timestamp;
	public double[] lab;
	public ArrayList<double[]> samples;
	public String label;
	public String observer;
	public String note;
	public String deviceType;
	/**
	 * Counts every raw sample given to addSamples, including ones later dropped, so it can exceed
	 * samples.size().
	 */
	public int scanCount;

	ScanResult(int index, double lightness, long timestamp, double[] lab, ArrayList<double[]> samples, String label,
			String observer, String note, String deviceType, int scanCount) {
		this.index = index;
		this.lightness = lightness;
		this.timestamp = timestamp;
		this.lab = lab;
		this.samples = samples;
		this.label = label;
		this.observer = observer;
		this.note = note;
		this.deviceType = deviceType;
		this.scanCount = scanCount;
	}

	/**
	 * Rounds lightness, clamps it into 22 to 31 and maps it to a fixed RGB shade; 25.6 rounds to
	 * 26 and gives (228, 106, 71).
	 */
	public int getBandColor() {
		int mappedLightness = 0;

		if (getRoundedLightness() < 22) {
			mappedLightness = 22;
		} else if (getRoundedLightness() > 31) {
			mappedLightness = 31;
		} else {
			mappedLightness = getRoundedLightness();
		}

		switch (mappedLightness) {
			case 20:
				return Color.rgb(240, 159, 116);
			case 21:
				return Color.rgb(241, 145, 108);
			case 22:
				return Color.rgb(236, 135, 97);
			case 23:
				return Color.rgb(233, 126, 91);
			case 24:
				return Color.rgb(230, 118, 85);
			case 25:
				return Color.rgb(231, 112, 78);
			case 26:
				return Color.rgb(228, 106, 71);
			case 27:
				return Color.rgb(227, 101, 64);
			case 28:
				return Color.rgb(219, 90, 54);
			case 29:
				return Color.rgb(221, 84, 50);
			case 30:
				return Color.rgb(221, 75, 45);
			case 31:
				return Color.rgb(213, 67, 38);
			case 32:
				return Color.rgb(214, 63, 34);
			case 33:
				return Color.rgb(201, 56, 31);
			case 34:
				return Color.rgb(189, 58, 45);
			default:
				return Color.rgb(0, 0, 0);
		}
	}

	public String formatTimestamp(String format) {
		// Locale.US fixes month and day names regardless of the device locale.
		return new SimpleDateFormat(format, Locale.US).format(new Date(timestamp));
	}

	public short getRoundedLightness() {
		// Math.round rounds halves up, so 25.5 becomes 26 and 25.49 becomes 25.
		return (short) Math.round(lightness);
	}

	public void addSamples(ArrayList<double[]> scanSamples) {
		ArrayList<Double> sampleLightnessValues;
		ArrayList<Double> keepLightnessValues;

		// A null or empty batch leaves every field unchanged.
		if (scanSamples == null || scanSamples.isEmpty()) {
			return;
		}

		timestamp = System.currentTimeMillis();
		scanCount = scanSamples.size();
		sampleLightnessValues = new ArrayList<>();

		for (int i = 0; i < scanSamples.size(); ++i) {
			double[] curColorLab = scanSamples.get(i);

			sampleLightnessValues.add(i, computeLightness(curColorLab[1], curColorLab[2], deviceType));
		}

		// For scores 25.2, 25.8 and 27.5 the median is 25.8, so 27.5 is dropped and lightness
		// becomes 25.5.
		double lightnessMedian = SensorUtils.median(sampleLightnessValues);

		samples = new ArrayList<>();
		keepLightnessValues = new ArrayList<>();

		// Keep only samples whose value lies within 1.0 of the median
		for (int i = 0; i < sampleLightnessValues.size(); ++i) {
			if (Math.abs(sampleLightnessValues.get(i) - lightnessMedian) <= 1.0) {
				samples.add(scanSamples.get(i));
				keepLightnessValues.add(sampleLightnessValues.get(i));
			}
		}

		// If nothing is kept, e.g. scores 21 and 32 around a median of 26.5, lab becomes null and
		// lightness NaN.
		lab = SensorUtils.averageLab(samples);
		lightness = SensorUtils.average(keepLightnessValues);
	}

	/**
	 * Out-of-range values print as 22- or 31+; otherwise the inner format builds the pattern, so
	 * precision 1 gives %.01f and 25.456 prints 25.5, while negative precision counts as 0.
	 */
	public String formatLightness(int precision) {
		if (lightness < 22) {
			return String.format(Locale.US, "%d-", 22);
		} else if (lightness > 31) {
			return String.format(Locale.US, "%d+", 31);
		}

		return String.format(Locale.US, String.format(Locale.CANADA, "%%.0%df", Math.max(precision, 0)), lightness);
	}

	@Override
	public String toString() {
		return formatLightness(0);
	}

	/**
	 * Defaults: index -1, lightness -1.0, timestamp 0, a zero-filled Lab array, observer D50_2,
	 * empty label and note. samples has no setter, and build() hands this same list, and the
	 * current lab array, to every ScanResult it creates.
	 */
	public static class Builder {
		private int index = -1;
		private double lightness = -1.0;
		private long timestamp = 0;
		private double[] lab = new double[3];
		private final ArrayList<double[]> samples = new ArrayList<>();
		private String label = "";
		private String observer = "D50_2";
		private String note = "";
		private String deviceType = ScanResult.DEFAULT_DEVICE_TYPE;
		private int scanCount = 0;

		public ScanResult build() {
			return new ScanResult(index, lightness, timestamp, lab, samples, label, observer, note, deviceType,
					scanCount);
		}

		public ScanResult.Builder setTimestamp(long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public ScanResult.Builder setDeviceType(String deviceType) {
			if (deviceType == null) {
				this.deviceType = ScanResult.DEFAULT_DEVICE_TYPE;
			} else {
				this.deviceType = deviceType;
			}

			return this;
		}

		public ScanResult.Builder setIndex(int index) {
			this.index = index;
			return this;
		}

		public ScanResult.Builder setLabel(String label) {
			this.label = label;
			return this;
		}

		public ScanResult.Builder setObserver(String observer) {
			this.observer = observer;
			return this;
		}

		public ScanResult.Builder setLightness(double lightness) {
			this.lightness = lightness;
			return this;
		}

		public ScanResult.Builder setScanCount(int scanCount) {
			this.scanCount = scanCount;
			return this;
		}

		public ScanResult.Builder setLab(double[] lab) {
			this.lab = lab;
			return this;
		}

		public ScanResult.Builder setNote(String note) {
			this.note = note;
			return this;
		}
	}
}
