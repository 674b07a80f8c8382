/*
 * Computes approximate sun and moon positions from a UTC millisecond timestamp and renders a
 * one-day card bitmap from them. sun and moon each reduce the time to equatorial coordinates plus
 * ecliptic longitude, then hand off to altAz for the observer's altitude and azimuth. draw samples
 * both bodies every ten minutes from local midnight, maps time to x and altitude to y, and layers
 * the sky, curves, prayer-time markers from a JSON object, a "now" line, the moon with its phase,
 * the sun disc and a text strip. All members are static and share no state.
 */
package ly.mawrid.miqat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

// ═══════════════════════════════════════════════════════════════════════════════
// رسم منحنيات الشمس والقمر على مدار اليوم مع مواقيت الصلاة.
// الدقة: خوارزميات فلكية مختصرة ـ خطأ طفيف يكفي لتصور المنحنيات.
public class Orbit {
    /**
     * Degrees-to-radians factor: angles are multiplied by it before trig calls, and trig results
     * are divided by it to return to degrees.
     */
    static final double R = Math.PI / 180.0;
    /**
     * Converts Unix milliseconds to a Julian Day: ms = 0 gives 2440587.5, and each further
     * 86400000 ms adds 1.0.
     */
    static double jd(long ms) { return ms / 86400000.0 + 2440587.5; }

    /** موقع الشمس: [الارتفاع°, السمت°, الطول البروجي°] */
    static double[] sun(long ms, double lat, double lng) {
        // d is days since J2000.0 (JD 2451545.0), and t is the same span in Julian centuries.
        double d = jd(ms) - 2451545.0, t = d / 36525.0;
        double g = 357.52911 + t * (35999.05029 - 0.0001537 * t);
        double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
        double seq = Math.sin(g * R) * (1.914602 - t * (0.004817 + 0.000014 * t))
                + Math.sin(2 * g * R) * (0.019993 - 0.000101 * t)
                + Math.sin(3 * g * R) * 0.000289;
        // Java's % keeps the sign, so L0 is negative for times before J2000; altAz normalises the
        // final longitude.
        double L0 = (280.46646 + t * (36000.76983 + 0.0003032 * t)) % 360.0;
        double omega = 125.04 - 1934.136 * t;
        // Apparent longitude: the equation of centre is added, then small aberration and nutation
        // corrections driven by omega.
        double lam = L0 + seq - 0.00569 - 0.00478 * Math.sin(omega * R);
        // Mean obliquity in degrees, built as degrees plus arcminutes/60 plus arcseconds/3600 with
        // the arcseconds decreasing in t.
        double eps0 = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - 0.001813 * t))) / 60.0) / 60.0;
        double eps = eps0 + 0.00256 * Math.cos(omega * R);
        double dec = Math.asin(Math.sin(eps * R) * Math.sin(lam * R)) / R;
        // atan2 yields RA in (−180°, 180°]; the sign range is harmless because RA only enters the
        // hour angle through trig functions.
        double ra = Math.atan2(Math.cos(eps * R) * Math.sin(lam * R), Math.cos(lam * R)) / R;
        return altAz(ms, lat, lng, ra, dec, lam);
    }

    /** موقع القمر: [الارتفاع°, السمت°, الطول البروجي°] */
    static double[] moon(long ms, double lat, double lng) {
        double d = jd(ms) - 2451545.0;
        // The mean elements grow linearly with d and are not reduced modulo 360, since they are
        // only fed to sin.
        double Lp = 218.316 + 13.176396 * d;               // الطول المتوسط للقمر
        double M  = 134.963 + 13.064993 * d;               // الشذوذ المتوسط
        double Ms = 357.529 + 0.98560028 * d;              // شذوذ الشمس
        double F  = 93.272 + 13.22935 * d;                 // العرض عن العقدة
        double D  = 297.85 + 12.190749 * d;                // الاستطالة المتوسطة
        // The mean longitude plus the largest periodic corrections to the moon's longitude.
        double lam = Lp + 6.289 * Math.sin(M * R)
                + 1.274 * Math.sin((2 * D - M) * R)
                + 0.658 * Math.sin(2 * D * R)
                - 0.186 * Math.sin(Ms * R)
                - 0.114 * Math.sin(2 * F * R);
        double beta = 5.128 * Math.sin(F * R);
        // Unlike the sun, the moon uses a fixed obliquity that is already in radians, so it is not
        // multiplied by R.
        double eps = 0.40909994067971484;                  // ميل دائرة البروج بالراديان
        // Ecliptic-to-equatorial conversion that keeps the latitude beta, so the moon's RA and
        // declination account for its tilt off the ecliptic.
        double ra = Math.atan2(Math.sin(lam * R) * Math.cos(eps) - Math.tan(beta * R) * Math.sin(eps),
                Math.cos(lam * R)) / R;
        double dec = Math.asin(Math.sin(beta * R) * Math.cos(eps)
                + Math.cos(beta * R) * Math.sin(eps) * Math.sin(lam * R)) / R;
        return altAz(ms, lat, lng, ra, dec, lam);
    }

    static double[] altAz(long ms, double lat, double lng, double ra, double dec, double lam) {
        // Greenwich mean sidereal time in degrees; it may be negative before J2000, which is
        // harmless because only its trig values are used.
        double gmst = (280.46061837 + 360.98564736629 * (jd(ms) - 2451545.0)) % 360;
        // Local hour angle: sidereal time shifted by east-positive longitude, minus RA.
        double hour = gmst + lng - ra;
        double H = hour * R, phi = lat * R, dcl = dec * R;
        double alt = Math.asin(Math.sin(phi) * Math.sin(dcl) + Math.cos(phi) * Math.cos(dcl) * Math.cos(H)) / R;
        double y = Math.sin(H);
        double x = Math.cos(H) * Math.sin(phi) - Math.tan(dcl) * Math.cos(phi);
        // atan2 measures from south, and +180 turns it into a from-north azimuth. Example: a body
        // on the celestial equator at H = −90° gives y = −1 and x = 0, so atan2 returns −90 and
        // the azimuth is 90 (east).
        double az = (Math.atan2(y, x) / R + 180 + 360) % 360;
        // Normalises longitude to [0, 360): −30 % 360 = −30, plus 360 is 330, and % 360 leaves
        // 330.
        return new double[]{alt, az, (lam % 360 + 360) % 360};
    }

    /**
     * Shorthand for an anti-aliased fill paint of colour c; callers change style, stroke or shader
     * afterwards.
     */
    static Paint p(int c) { Paint q = new Paint(Paint.ANTI_ALIAS_FLAG); q.setColor(c); return q; }

    /** يرسم بطاقة منحنيات يوم كامل مع مخطط الشمس والقمر والأوقات. */
    static Bitmap draw(int W, int H, double lat, double lng, double tz, long dayMs,
                       JSONObject times, JSONObject opt) {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float rad = H * 0.11f;
        // Positions at dayMs itself drive the sky colour, the sun and moon discs, and the info
        // strip.
        double[] s0 = sun(dayMs, lat, lng), m0 = moon(dayMs, lat, lng);
        double sunAlt = s0[0];

        // ── خلفية سماء تتدرّج حسب ارتفاع الشمس
        int top, bot;
        // Sun-altitude bands are tested from highest to lowest, and the first match sets the
        // gradient's top and bottom colours.
        if (sunAlt > 6) { top = 0xFF1E4F8C; bot = 0xFF6EA8DA; }
        else if (sunAlt > -1) { top = 0xFF2A3F7A; bot = 0xFFE59A62; }
        else if (sunAlt > -12) { top = 0xFF15204D; bot = 0xFF4A3E78; }
        else if (sunAlt > -18.3) { top = 0xFF0D1436; bot = 0xFF27295A; }
        else { top = 0xFF070B22; bot = 0xFF141A42; }
        Paint bg = p(0xFF000000);
        bg.setShader(new LinearGradient(0, 0, 0, H, top, bot, Shader.TileMode.CLAMP));
        RectF card = new RectF(0, 0, W, H);
        c.drawRoundRect(card, rad, rad, bg);
        // The rounded-card clip stays active until the restore near the end, so every layer in
        // between is cut to the card's corners.
        c.save();
        Path clip = new Path(); clip.addRoundRect(card, rad, rad, Path.Direction.CW);
        c.clipPath(clip);

        // ── نجوم تظهر بعد انتهاء الشفق المدني
        if (sunAlt < -6) {
            // The fixed seed draws the same 70 stars on every render, placed within the top 62% of
            // the height.
            Paint st = p(0xCCFFFFFF); Random rr = new Random(7);
            for (int i = 0; i < 70; i++) {
                st.setAlpha(60 + rr.nextInt(150));
                c.drawCircle(rr.nextFloat() * W, rr.nextFloat() * H * 0.62f, 0.6f + rr.nextFloat() * 1.5f, st);
            }
        }

        // ── إحداثيات الرسم: محور الزمن أفقي والارتفاع عمودي
        float pad = W * 0.045f;
        float x0 = pad, x1 = W - pad;
        float yH = H * 0.66f;                 // خط الأفق
        float yMax = H * 0.17f;               // أعلى نقطة مرسومة
        // بداية اليوم المحلي: منتصف الليل حسب فرق التوقيت tz بالساعات
        long dayStart = (long)(Math.floor((dayMs + 3600000.0 * tz) / 86400000.0) * 86400000.0 - 3600000.0 * tz);

        // dayStart floors local time to a day boundary, then converts back to UTC. With tz = 2 and
        // dayMs at 23:30 UTC, local time is 01:30 the next day, so dayStart is 22:00 UTC on the
        // first day. N = 145 ten-minute samples span 0 to 1440 minutes inclusive.
        final int N = 145;
        double[] sunAlts = new double[N], moonAlts = new double[N];
        // maxA starts at 0 and tracks only the sun, so the moon curve may rise above yMax
        // unclamped.
        double maxA = 0;
        for (int i = 0; i < N; i++) {
            long t = dayStart + (i * 10 * 60000L);
            sunAlts[i] = sun(t, lat, lng)[0];
            moonAlts[i] = moon(t, lat, lng)[0];
            maxA = Math.max(maxA, sunAlts[i]);
        }
        // A floor of 30° stops a low winter sun from stretching the curve. With maxA = 60, each
        // degree spans (0.66H − 0.17H)/60 pixels.
        double scale = (yH - yMax) / Math.max(30, maxA);   // بكسل لكل درجة

        // ── نطاق الشفق تحت الأفق حتى −18.3°
        Paint ground = p(0x22F6D79A);
        c.drawRect(0, yH, W, (float)Math.min(H, yH + 18.3 * scale), ground);
        Paint horizon = p(0x66FFFFFF); horizon.setStrokeWidth(Math.max(1.5f, H / 160f));
        c.drawLine(0, yH, W, yH, horizon);
        Paint belowPaint = p(0x55000814); c.drawRect(0, yH, W, H, belowPaint);

        // ── منحنى القمر (متقطع)
        Path mp = new Path(); boolean first = true;
        for (int i = 0; i < N; i++) {
            float x = (float)(x0 + (x1 - x0) * i / (N - 1.0));
            // y is clamped only below, at H + 10, so deep negative altitudes stay just off the
            // card.
            float y = (float)Math.min(H + 10, yH - moonAlts[i] * scale);
            if (first) { mp.moveTo(x, y); first = false; } else mp.lineTo(x, y);
        }
        Paint mpPaint = p(0x88C7CCFF); mpPaint.setStyle(Paint.Style.STROKE);
        mpPaint.setStrokeWidth(Math.max(1.5f, H / 150f));
        mpPaint.setPathEffect(new DashPathEffect(new float[]{H / 40f, H / 50f}, 0));
        c.drawPath(mp, mpPaint);

        // ── منحنى الشمس (متصل) + دوائر الأوقات
        Path sp = new Path();
        for (int i = 0; i < N; i++) {
            float x = (float)(x0 + (x1 - x0) * i / (N - 1.0));
            float y = (float)Math.min(H + 10, yH - sunAlts[i] * scale);
            if (i == 0) sp.moveTo(x, y); else sp.lineTo(x, y);
        }
        Paint spPaint = p(0xFFF6D79A); spPaint.setStyle(Paint.Style.STROKE);
        spPaint.setStrokeWidth(Math.max(2.2f, H / 90f)); spPaint.setStrokeCap(Paint.Cap.ROUND);
        c.drawPath(sp, spPaint);

        Paint dot = p(0xFFFFF3CF), lab = p(0xEEFFFFFF); lab.setTextSize(H * 0.062f);
        lab.setTextAlign(Paint.Align.CENTER); lab.setTypeface(Typeface.DEFAULT_BOLD);
        Paint sub = p(0xAAFFFFFF); sub.setTextSize(H * 0.052f); sub.setTextAlign(Paint.Align.CENTER);
        String[] keys = {"first", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
        String[] labs = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};
        float lastLabelX = -999; int rowFlip = 0;
        // Each key pairs by index with its Arabic label and must map to an array of [epoch ms,
        // display string]. A missing key or wrong type throws, is caught, and skips that time.
        if (times != null) for (int i = 0; i < keys.length; i++) {
            try {
                long tms = times.getJSONArray(keys[i]).getLong(0);
                String ts = times.getJSONArray(keys[i]).getString(1);
                double frac = (tms - dayStart) / 86400000.0;
                // Times outside this local day get no marker.
                if (frac < 0 || frac > 1) continue;
                float x = (float)(x0 + (x1 - x0) * frac);
                // The dot uses the sun altitude at the exact time, not the nearest ten-minute
                // sample.
                float y = (float)(yH - sun(tms, lat, lng)[0] * scale);
                c.drawCircle(x, y, H * 0.016f, dot);
                // تناوب الصفوف لتفادي تداخل التسميات عند تقارب الأوقات
                boolean tooClose = (x - lastLabelX) < W * 0.11f;
                // A label closer than 11% of the width to the previous one swaps rows; three close
                // times land on rows 0, 1, 0. A wide gap resets to row 0.
                if (tooClose) rowFlip = 1 - rowFlip; else rowFlip = 0;
                float ly = yH + H * (0.11f + 0.13f * rowFlip);
                // When "fri" is 1, the dhuhr label is replaced with the Friday name.
                String name = keys[i].equals("dhuhr") && times.optInt("fri", 0) == 1 ? "الجمعة" : labs[i];
                c.drawText(name, x, ly, lab);
                c.drawText(ts, x, ly + H * 0.058f, sub);
                lastLabelX = x;
            } catch (Exception ignore) {}
        }

        // خط الوقت الحالي (الآن)
        float xNow = (float)(x0 + (x1 - x0) * ((dayMs - dayStart) / 86400000.0));
        // dayStart is floored from dayMs, so the fraction lies in [0, 1) and xNow stays inside the
        // plot.
        Paint nowPaint = p(0x44FFFFFF); nowPaint.setStrokeWidth(Math.max(1f, H / 220f));
        c.drawLine(xNow, yMax * 0.6f, xNow, H, nowPaint);

        // ── جِرم القمر: قرص داكن مع الجزء المضاء حسب الطور
        float mr = H * 0.045f;
        float my = (float)(yH - m0[0] * scale);
        // The moon is drawn only if its disc is not entirely below the bottom edge.
        if (my < H - mr) {
            double phase = (((m0[2] - s0[2]) % 360) + 360) % 360;   // 0=محاق، 180=بدر
            // Illuminated fraction from elongation: phase 90 gives (1 − 0)/2 = 0.5.
            double illum = (1 - Math.cos(phase * R)) / 2;
            c.drawCircle(xNow, my, mr, p(0xFF2B2F52));              // أرضية
            Paint glow = p(0xFFEDEBDD);
            RectF ob = new RectF(xNow - mr, my - mr, xNow + mr, my + mr);
            boolean waxing = phase < 180;
            // Half-width of the terminator ellipse: 0 at half phase and mr at new or full moon.
            float rx = (float)(mr * Math.abs(1 - 2 * illum));       // عرض حد الإضاءة
            RectF oi = new RectF(xNow - rx, my - mr, xNow + rx, my + mr);
            Path lune = new Path();
            // Android measures angles clockwise from +x, so −90 sweeping 180 traces the right half
            // when waxing and the left half otherwise. The ellipse arc's sweep sign then bulges
            // the terminator outward for gibbous phases and inward for crescents.
            lune.addArc(ob, waxing ? -90 : 90, 180);
            lune.arcTo(oi, waxing ? 90 : 270, illum > 0.5 ? 180 : -180);
            lune.close();
            c.drawPath(lune, glow);
        }

        // ── جِرم الشمس
        float sy = (float)(yH - sunAlt * scale);
        float sr = H * 0.06f;
        if (sy < H - sr) {
            Paint sg = p(0);
            // The halo is stronger while the sun is above −1°.
            sg.setShader(new RadialGradient(xNow, sy, sr * 3.2f,
                    sunAlt > -1 ? 0x88FFD27A : 0x44FFD27A, 0x00FFD27A, Shader.TileMode.CLAMP));
            c.drawCircle(xNow, sy, sr * 3.2f, sg);
            c.drawCircle(xNow, sy, sr, p(sunAlt > -1 ? 0xFFFFE08A : 0xFFB89A5A));
        }

        // ── شريط معلومات: ارتفاع/سمت الشمس وارتفاع القمر ونسبة الإضاءة
        Paint info = p(0xDDFFFFFF); info.setTextSize(H * 0.056f); info.setTextAlign(Paint.Align.RIGHT);
        // The phase is recomputed here because the earlier value exists only when the moon disc is
        // drawn.
        double phase2 = (((m0[2] - s0[2]) % 360) + 360) % 360;
        // Percentage example: phase 120 gives (1 + 0.5)/2 = 0.75, so 75%.
        int illumPct = (int)Math.round((1 - Math.cos(phase2 * R)) / 2 * 100);
        String line1 = "الشمس " + fmt(sunAlt) + "°  ·  السمت " + Math.round(s0[1]) + "°";
        String line2 = "القمر " + fmt(m0[0]) + "°  ·  مضاء " + illumPct + "%";
        // line1 is left-aligned at the left padding and line2 is right-aligned at the right
        // padding, on the same baseline.
        info.setTextAlign(Paint.Align.LEFT);
        c.drawText(line1, pad, H - H * 0.045f, info);
        info.setTextAlign(Paint.Align.RIGHT);
        c.drawText(line2, W - pad, H - H * 0.045f, info);

        // Restoring removes the clip so the border can be stroked; inset by 1 px, the 2 px stroke
        // stays inside the bitmap.
        c.restore();
        // إطار رفيع حول البطاقة
        Paint edge = p(0x55E3B866); edge.setStyle(Paint.Style.STROKE); edge.setStrokeWidth(2f);
        c.drawRoundRect(new RectF(1, 1, W - 1, H - 1), rad, rad, edge);
        return bmp;
    }

    static String fmt(double v) {
        // Locale.US fixes the dot separator and ASCII digits, and the hyphen becomes a Unicode
        // minus: −3.14 prints as "−3.1".
        return String.format(Locale.US, "%.1f", v).replace("-", "−");
    }
}
