/*
 * Turns each camera preview frame into one mean red level and counts a beat whenever that level
 * rises through its slowly moving mean. Every five seconds it turns the count into a rate.
 * onFrame, fed by the preview, updates the shared trace, mean and counters, and onDraw, run after
 * each invalidate, plots them. After six five-second steps, reading stops and a sound plays.
 */
package com.dravezo.heartbeat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

// Reads the pulse from the red level of the preview frames and draws it over the preview.
class DrawOnTop extends View {
	static final int DELAY = 10, STEP_MS = 5000, TRACE = 100;

	double m_rate, Favg, m_mean;
	int m_delay, m_count, m_lineR, m_cycle = 1;
	boolean m_c1, m_c2, m_c3, m_c4, m_c5, m_c6, m_firsttime = true;
	long m_start;
	double[] m_trace = new double[TRACE];
	Paint linePaint1 = new Paint(), barPaint3 = new Paint(), textPaint = new Paint();

	DrawOnTop(Context context)
	{
		super(context);
		linePaint1.setARGB(255, 0, 255, 0);
		barPaint3.setARGB(255, 128, 0, 255);
		linePaint1.setStrokeWidth(3);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(60);
	}

	void onFrame(byte[] data, int width, int height)
	{
		if(m_c6 || m_delay++ < DELAY)
			return;

		int size = width * height;
		double sum = 0;
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++) {
				// NV21 layout: the interleaved chroma plane starts at size, with one row per two
				// pixel rows and V on the even byte of each pair; red is Y plus 1.402 times (V
				// minus 128), clamped to 0..255.
				double v = (data[size + (y >> 1) * width + (x & ~1)] & 0xff) - 128;
				sum += Math.max(0, Math.min(255, (data[y * width + x] & 0xff) + 1.402 * v));
			}
		double red = sum / size;

		long now = SystemClock.uptimeMillis();
		if(m_firsttime) {
			m_start = now;
			m_mean = red;
			m_firsttime = false;
		}
		// One beat each time the level rises through its running mean.
		else if(m_trace[TRACE - 1] <= m_mean && red > m_mean)
			m_count++;
		m_mean += (red - m_mean) / 16;
		System.arraycopy(m_trace, 1, m_trace, 0, TRACE - 1);
		m_trace[TRACE - 1] = red;

		if(now - m_start >= STEP_MS) {
			// Six crossings in a 5000 ms step give 6 * 60000 / 5000 = 72 BPM; Favg keeps the plain
			// mean of all step rates.
			m_rate = m_count * 60000.0 / (now - m_start);
			Favg += (m_rate - Favg) / m_cycle++;
			m_c6 = m_c5; m_c5 = m_c4; m_c4 = m_c3; m_c3 = m_c2; m_c2 = m_c1; m_c1 = true;
			m_count = 0;
			m_start = now;
			if(m_c6)
				((HeartBeatActivity) getContext()).PlaySound(1);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float w = getWidth(), h = getHeight(), dx = w / TRACE;
		for(int i = 1; i < TRACE; i++)
			canvas.drawLine((i - 1) * dx, (float) (h / 2 + (m_mean - m_trace[i - 1]) * 8),
					i * dx, (float) (h / 2 + (m_mean - m_trace[i]) * 8), linePaint1);
		canvas.drawRect(0, h - 40, w * (m_cycle - 1) / 6, h, barPaint3);
		canvas.drawText((int) Favg + " BPM", 40, 100, textPaint);
	}
}
