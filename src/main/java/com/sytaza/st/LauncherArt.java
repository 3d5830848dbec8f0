/*
 * Paints a landscape as a Drawable scaled to its bounds. draw derives a unit u (one hundredth of
 * the shorter side) and a horizon height, then calls the part painters back to front, so each
 * layer covers the ones before it: sky, clouds, hills and tower, foreground, track, tree, engine
 * and vignette. All parts share one fill Paint, one stroke Paint and one Path, so each part sets
 * the colour, shader or width it needs, resets the path, and clears any shader it sets. The engine
 * is placed on the same quadratic curve the track follows, so the two stay together.
 */
package com.sytaza.st;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The launcher art, drawn in code: sky with clouds, hills, a tower on the horizon,
 * a railway curving into the distance, a tree in the foreground and an engine on
 * the track. Landscape bounds only change the geometry.
 */
final class LauncherArt extends Drawable {
    /**
     * Fill paint for every part. A shader left on it would override setColor in the following
     * parts, which is why each gradient is followed by setShader(null).
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke paint with round caps and joins, set once in the constructor. Colour and width are
     * set by each part before it draws.
     */
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by hills, tower, track, tree and engine, each of which calls reset before building
     * its outline.
     */
    private final Path path = new Path();

    LauncherArt() {
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        // The bounds may be offset from the canvas origin, so all drawing below uses local
        // coordinates after the translate. The save and restore pair undoes that translate.
        Rect r = getBounds();
        float w = r.width(), h = r.height();
        // Empty bounds draw nothing. This return comes before save, so no restore is owed.
        if (w <= 0 || h <= 0)
            return;
        // Example: bounds of 1920x1080 give land true, u = 10.8 and horizon = 648.
        final boolean land = w > h;
        final float u = Math.min(w, h) / 100f;       // one unit is 1% of the shorter side
        final float horizon = h * (land ? 0.60f : 0.58f);

        canvas.save();
        canvas.translate(r.left, r.top);

        // Sky and sun glow
        fill.setShader(new LinearGradient(0, 0, 0, horizon,
                new int[] {0xFF2E8FD8, 0xFF7CC8F2, 0xFFD9F2FF},
                new float[] {0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        // The sky runs one pixel past the horizon. The ground drawn next starts at the horizon, so
        // the two fills overlap instead of leaving a partly covered row at a fractional horizon.
        canvas.drawRect(0, 0, w, horizon + 1, fill);
        // Sun glow: a translucent warm white that fades to fully transparent at 34u. The circle's
        // radius equals the gradient radius, so its edge fades out.
        fill.setShader(new RadialGradient(w * 0.8f, h * 0.1f, u * 34f,
                0xB0FFFFF0, 0x00FFFFF0, Shader.TileMode.CLAMP));
        canvas.drawCircle(w * 0.8f, h * 0.1f, u * 34f, fill);
        fill.setShader(null);

        // Cloud sizes are in u, so they keep their proportions at any size. The fourth cloud is
        // added only for landscape bounds.
        cloud(canvas, w * 0.18f, h * 0.12f, u * 7f, 0xF0FFFFFF);
        cloud(canvas, w * 0.55f, h * 0.20f, u * 5f, 0xE0FFFFFF);
        cloud(canvas, w * 0.88f, h * 0.30f, u * 4f, 0xD0FFFFFF);
        if (land)
            cloud(canvas, w * 0.38f, h * 0.07f, u * 4f, 0xD8FFFFFF);

        // Ground and distant hills, the tower between the two hill rows
        fill.setColor(0xFF9CD08C);
        canvas.drawRect(0, horizon, w, h, fill);
        // Back hill row: three bumps of amplitude 9u in the ground colour. The tower, based 5u
        // above the horizon, is drawn over this row and under the second row, which starts 3u
        // below the horizon.
        hills(canvas, w, horizon, u * 9f, 3, 0xFF9CD08C, 0.3f);
        tower(canvas, w * (land ? 0.70f : 0.74f), horizon - 5 * u, u * (land ? 1f : 1.15f));
        hills(canvas, w, horizon + 3 * u, u * 6f, 2, 0xFF7DC46C, 1.7f);

        // Foreground
        fill.setShader(new LinearGradient(0, horizon, 0, h,
                new int[] {0xFF74BF62, 0xFF4F9C45, 0xFF2F6E33}, null, Shader.TileMode.CLAMP));
        // The foreground starts 4u below the horizon and covers the lower bodies of both hill
        // rows. The gradient positions are null, so the three greens are evenly spaced.
        canvas.drawRect(0, horizon + u * 4f, w, h, fill);
        fill.setShader(null);

        // Railway curving from below the bottom edge towards the horizon
        PointF p0 = new PointF(w * (land ? 0.02f : 0.30f), h * 1.06f);
        PointF p1 = new PointF(w * (land ? 0.30f : 0.80f), h * (land ? 0.78f : 0.80f));
        PointF p2 = new PointF(w * (land ? 0.42f : 0.52f), horizon + 4 * u);
        // The gauge is 15u at the near end and narrows to 1u at the far end, which gives the
        // perspective.
        track(canvas, p0, p1, p2, u * 15f, u * 1f);

        // Tree at the right edge
        tree(canvas, w, h, u, land);

        // The engine, 30% along the curve
        PointF pos = bezier(p0, p1, p2, 0.30f);
        // The engine uses the gauge at t = 0.30. At u = 10.8 that is g = 162 + (10.8 - 162) * 0.3
        // = 116.64, giving a scale of about 15.2 px per engine unit and a lift of about 17.5 px.
        // The engine is drawn after the tree, so it covers the tree where they overlap.
        float g = lerp(15f * u, u * 1f, 0.30f);
        engine(canvas, pos.x, pos.y - g * 0.15f, g * 0.13f);

        // Vignette
        fill.setShader(new LinearGradient(0, h * 0.7f, 0, h, 0x00000000, 0x55000000, Shader.TileMode.CLAMP));
        // Darkens the bottom 30% of the scene, from clear to about one third black at the bottom
        // edge.
        canvas.drawRect(0, h * 0.7f, w, h, fill);
        fill.setShader(null);

        canvas.restore();
    }

    /**
     * Alpha and colour filters are ignored. getOpacity can report OPAQUE because the sky, ground
     * and foreground together cover the whole bounds with opaque colours.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }

    // ---- parts ---------------------------------------------------------------------

    private void cloud(Canvas c, float x, float y, float s, int color) {
        // Four overlapping circles over a rounded bar 4s wide and 0.85s tall whose top edge lies
        // on y. With a translucent colour, the overlaps look more opaque.
        fill.setColor(color);
        c.drawCircle(x - s * 1.30f, y + s * 0.20f, s * 0.75f, fill);
        c.drawCircle(x - s * 0.40f, y - s * 0.35f, s * 1.00f, fill);
        c.drawCircle(x + s * 0.60f, y - s * 0.15f, s * 0.85f, fill);
        c.drawCircle(x + s * 1.40f, y + s * 0.25f, s * 0.60f, fill);
        c.drawRoundRect(new RectF(x - s * 2f, y, x + s * 2f, y + s * 0.85f), s * 0.42f, s * 0.42f, fill);
    }

    private void hills(Canvas c, float w, float y, float amp, int n, int color, float phase) {
        path.reset();
        path.moveTo(0, y + amp);
        // Each of the n bumps gets one segment of width w / n. Example: w = 1920 and n = 3 give
        // steps of 640 and control points at x = 320, 960 and 1600.
        float step = w / n;
        for (int i = 0; i < n; i++) {
            float cx = i * step + step * 0.5f;
            // The control point's lift varies between 0.4 and 1.0 times amp with the sine, so
            // bumps differ in height. A different phase per row keeps the two rows from matching.
            float bumpy = amp * (0.7f + 0.3f * (float) Math.sin(phase + i * 2.1f));
            path.quadTo(cx, y - bumpy, step * (i + 1), y + amp * 0.2f);
        }
        // The outline drops to 6 amp below y before closing, so the hill body reaches well under
        // its crest and leaves no gap above later layers.
        path.lineTo(w, y + amp * 6f);
        path.lineTo(0, y + amp * 6f);
        path.close();
        fill.setColor(color);
        c.drawPath(path, fill);
    }

    /** A tapered tower with a gallery and a pointed roof, standing on the horizon. */
    private void tower(Canvas c, float cx, float base, float u) {
        // All measures here use the passed u, which is the caller's unit times 1 or 1.15. The body
        // is 30 tall and tapers from 5.2 wide at the base to 3.4 at the top.
        float top = base - 30 * u;
        // Body
        path.reset();
        path.moveTo(cx - u * 2.6f, base);
        path.lineTo(cx - u * 1.7f, top);
        path.lineTo(cx + u * 1.7f, top);
        path.lineTo(cx + u * 2.6f, base);
        path.close();
        fill.setColor(0xFFCDBB97);
        c.drawPath(path, fill);
        // Shade side
        fill.setColor(0xFFB09D78);
        path.reset();
        // The shade starts just right of centre and shares the body's right edge, darkening that
        // side.
        path.moveTo(cx + u * 0.4f, base);
        path.lineTo(cx + u * 0.3f, top);
        path.lineTo(cx + u * 1.7f, top);
        path.lineTo(cx + u * 2.6f, base);
        path.close();
        c.drawPath(path, fill);
        // Bands
        line.setColor(0xFF9A8763);
        line.setStrokeWidth(u * 0.45f);
        for (int i = 1; i <= 3; i++) {
            // Bands sit at 7.5, 15 and 22.5 up. The body top is at 30 = 4 * 7.5, so interpolating
            // the taper at i / 4 puts each band's ends exactly on the body edges.
            float ty = base - i * 7.5f * u;
            float half = lerp(2.6f, 1.7f, i / 4f) * u;
            c.drawLine(cx - half, ty, cx + half, ty, line);
        }
        // Gallery at the top
        fill.setColor(0xFFD8C7A2);
        // The gallery is 6 wide, so it overhangs the 3.4-wide top. It spans from 3.6 above the top
        // to 0.6 below it.
        c.drawRoundRect(new RectF(cx - u * 3f, top - u * 3.6f, cx + u * 3f, top + u * 0.6f),
                u * 1.2f, u * 1.2f, fill);
        // Roof
        fill.setColor(0xFF4F6E9E);
        path.reset();
        // The roof base sits 3.4 above the top, overlapping the gallery's upper 0.2, and its apex
        // is 9.5 above the top.
        path.moveTo(cx - u * 3.4f, top - u * 3.4f);
        path.lineTo(cx, top - u * 9.5f);
        path.lineTo(cx + u * 3.4f, top - u * 3.4f);
        path.close();
        c.drawPath(path, fill);
        // Windows in the gallery
        fill.setColor(0xFF3A3F55);
        // Three windows are centred at -1.6, 0 and +1.6 units, each 0.8 wide and 2 tall, inside
        // the gallery.
        for (int i = -1; i <= 1; i++)
            c.drawRect(cx + i * 1.6f * u - u * 0.4f, top - u * 2.6f,
                    cx + i * 1.6f * u + u * 0.4f, top - u * 0.6f, fill);
    }

    /** Track along a quadratic curve: ballast, sleepers and rails, gauge narrowing from gApex to gBase. */
    private void track(Canvas c, PointF p0, PointF p1, PointF p2, float gApex, float gBase) {
        // Samples n + 1 points along the curve. Each sample gets a left and a right rail point,
        // offset perpendicular to the unit tangent by half the gauge at that t.
        final int n = 48;
        PointF[] l = new PointF[n + 1], rr = new PointF[n + 1];
        for (int i = 0; i <= n; i++) {
            float t = i / (float) n;
            PointF p = bezier(p0, p1, p2, t);
            PointF tg = tangent(p0, p1, p2, t);
            float half = lerp(gApex, gBase, t) * 0.5f;
            // The left point is p plus (-ty, tx) times half and the right point is p minus it, so
            // the gap between them equals the interpolated gauge.
            l[i] = new PointF(p.x - tg.y * half, p.y + tg.x * half);
            rr[i] = new PointF(p.x + tg.y * half, p.y - tg.x * half);
        }
        // Ballast
        path.reset();
        // Ballast outline: forward along the left edge, back along the right edge, each widened to
        // 1.35 times the rail gauge about the midpoint.
        for (int i = 0; i <= n; i++) {
            PointF b = widen(l[i], rr[i], 1.35f, true);
            if (i == 0) path.moveTo(b.x, b.y); else path.lineTo(b.x, b.y);
        }
        for (int i = n; i >= 0; i--) {
            PointF b = widen(l[i], rr[i], 1.35f, false);
            path.lineTo(b.x, b.y);
        }
        path.close();
        fill.setColor(0xFFC2AE86);
        c.drawPath(path, fill);
        // Sleepers
        line.setColor(0xFF7E5332);
        // The sleeper step shrinks as t grows: about 0.0397 at t = 0.02 and 0.014 near t = 1.
        // Sleepers therefore crowd together towards the horizon.
        for (float t = 0.02f; t < 1f; t += 0.035f * (1.15f - 0.75f * t)) {
            // Each sleeper snaps to the nearest sample, and the min keeps the index within the
            // arrays.
            int i = Math.min(n, Math.round(t * n));
            PointF a = widen(l[i], rr[i], 1.2f, true);
            PointF b = widen(l[i], rr[i], 1.2f, false);
            // Sleeper width is 11% of the local gauge, never below 1 px, so far sleepers stay
            // visible.
            line.setStrokeWidth(Math.max(1f, lerp(gApex, gBase, t) * 0.11f));
            c.drawLine(a.x, a.y, b.x, b.y, line);
        }
        // Rails
        line.setColor(0xFF545A63);
        // Rails are drawn segment by segment so the stroke width can follow the gauge, at 7% with
        // a 1 px floor.
        for (int i = 0; i < n; i++) {
            line.setStrokeWidth(Math.max(1f, lerp(gApex, gBase, i / (float) n) * 0.07f));
            c.drawLine(l[i].x, l[i].y, l[i + 1].x, l[i + 1].y, line);
            c.drawLine(rr[i].x, rr[i].y, rr[i + 1].x, rr[i + 1].y, line);
        }
    }

    /** Tree: a flared trunk and a crown of blobs drawn in three greens, dark to light. */
    private void tree(Canvas c, float w, float h, float u, boolean land) {
        // The trunk stands 6u (landscape) or 3u in from the right edge. It runs from the bottom to
        // 28% of the height, 10u wide at its base.
        float tx = w - (land ? 6 : 3) * u;
        // Trunk with a flare
        fill.setColor(0xFF6B4A2E);
        path.reset();
        path.moveTo(tx - u * 4f, h);
        path.cubicTo(tx - u * 2f, h * 0.7f, tx - u * 3f, h * 0.45f, tx - u * 1f, h * 0.28f);
        path.lineTo(tx + u * 3f, h * 0.28f);
        path.cubicTo(tx + u * 2f, h * 0.5f, tx + u * 4f, h * 0.75f, tx + u * 6f, h);
        path.close();
        c.drawPath(path, fill);
        // Crown
        float cy = h * 0.20f;
        // Blobs: (dx, dy, r) in units; each lighter layer is smaller and shifted up-left
        int[] shades = {0xFF2E6F31, 0xFF3C8A3C, 0xFF4FA048};
        // Blobs are drawn in three passes, darkest first. Pass s shrinks radii by 1 - 0.18s and
        // shifts centres 1.5s units left and 2s up. Example: blob {-4, -6, 15} in the last pass
        // sits at (-7, -10) with radius 9.6u.
        float[][] blobs = {
                {-14, 4, 13}, {-4, -6, 15}, {8, 2, 14},
                {-20, -10, 9}, {2, 12, 10}, {-10, 14, 9},
        };
        for (int s = 0; s < shades.length; s++) {
            fill.setColor(shades[s]);
            for (float[] b : blobs) {
                float back = 1f - s * 0.18f;
                c.drawCircle(tx + (b[0] - s * 1.5f) * u, cy + (b[1] - s * 2f) * u,
                        b[2] * u * back, fill);
            }
        }
    }

    /** A locomotive seen from the front, with a smoke trail; drawn in its own units scaled by {@code gauge}. */
    private void engine(Canvas c, float cx, float cy, float gauge) {
        // After the translate and scale, the coordinates below are engine units, with the body
        // about 11 units wide. Stroke widths scale too. The restore at the end undoes this.
        c.save();
        c.translate(cx, cy);
        c.scale(gauge, gauge);
        // Smoke trailing up out of the stack, fading with distance
        {
            float[][] puffs = {  // x, y, r, alpha
                    {0.6f, -10.5f, 1.5f, 235}, {2.2f, -12.8f, 2.1f, 215},
                    {4.8f, -14.6f, 2.7f, 190}, {8.2f, -15.8f, 3.2f, 160},
                    {12.4f, -16.4f, 3.6f, 125}, {17.0f, -16.6f, 3.9f, 90},
            };
            for (float[] p : puffs) {
                // Puts the alpha column into the top byte over white. For example, 235 gives
                // 0xEBFFFFFF, so the puffs fade as alpha drops along the trail.
                fill.setColor((int) p[3] << 24 | 0xFFFFFF);
                c.drawCircle(p[0], p[1], p[2], fill);
                c.drawCircle(p[0] + p[2] * 0.7f, p[1] + p[2] * 0.3f, p[2] * 0.7f, fill);
            }
        }
        fill.setColor(0xFF1F4D3A);
        c.drawRoundRect(new RectF(-5.4f, -6.2f, 5.4f, 2.0f), 0.8f, 0.8f, fill);
        fill.setColor(0xFF7A3B2A);   // cab roof
        c.drawRoundRect(new RectF(-6.0f, -7.2f, 6.0f, -5.8f), 0.7f, 0.7f, fill);
        // Windows
        fill.setColor(0xFFBFE6F5);
        c.drawRect(-5.0f, -5.0f, -3.9f, -3.0f, fill);
        c.drawRect(3.9f, -5.0f, 5.0f, -3.0f, fill);
        // Stack and its cap
        path.reset();
        path.moveTo(-1.1f, -4.4f);
        path.lineTo(-1.8f, -8.4f);
        path.lineTo(1.8f, -8.4f);
        path.lineTo(1.1f, -4.4f);
        path.close();
        fill.setColor(0xFF2A2C33);
        c.drawPath(path, fill);
        fill.setColor(0xFFD2A94E);
        c.drawRoundRect(new RectF(-2.1f, -9.0f, 2.1f, -8.1f), 0.3f, 0.3f, fill);
        // Wheels with a rim
        for (int s = -1; s <= 1; s += 2) {
            fill.setColor(0xFF2D2524);
            c.drawCircle(s * 3.8f, 3.4f, 1.7f, fill);
            line.setColor(0xFFD2A94E);
            line.setStrokeWidth(0.35f);
            c.drawCircle(s * 3.8f, 3.4f, 1.3f, line);
        }
        // Frame
        fill.setColor(0xFFB03C29);
        c.drawRoundRect(new RectF(-4.9f, 1.6f, 4.9f, 2.9f), 0.3f, 0.3f, fill);
        // Pilot with its bars
        path.reset();
        path.moveTo(-3.4f, 2.9f);
        path.lineTo(3.4f, 2.9f);
        path.lineTo(2.1f, 5.3f);
        path.lineTo(-2.1f, 5.3f);
        path.close();
        fill.setColor(0xFFC8503A);
        c.drawPath(path, fill);
        line.setColor(0xFF8C2F20);
        line.setStrokeWidth(0.3f);
        for (int i = -2; i <= 2; i++)
            c.drawLine(i * 1.3f, 3.0f, i * 0.8f, 5.2f, line);
        // Round front with a ring of rivets and a glowing headlamp
        fill.setColor(0xFF2F7553);
        // The round front is drawn after the body, frame and pilot, so it covers their centres.
        c.drawCircle(0f, -1.2f, 4.3f, fill);
        line.setColor(0xFFD2A94E);
        line.setStrokeWidth(0.6f);
        c.drawCircle(0f, -1.2f, 4.3f, line);
        fill.setColor(0xFF3E8F66);
        c.drawCircle(0f, -1.2f, 3.0f, fill);
        fill.setColor(0xFFD2A94E);
        // Ten rivets, one every 36 degrees on a radius of 3.65, lie between the 3.0 inner disc and
        // the 4.3 rim.
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI / 5.0;
            c.drawCircle((float) Math.cos(a) * 3.65f, (float) Math.sin(a) * 3.65f - 1.2f, 0.22f, fill);
        }
        // The lamp glow uses a shader, which is cleared again before the solid lamp is painted.
        fill.setShader(new RadialGradient(0f, -1.2f, 3.2f, 0xC0FFF6C8, 0x00FFF6C8, Shader.TileMode.CLAMP));
        c.drawCircle(0f, -1.2f, 3.2f, fill);
        fill.setShader(null);
        fill.setColor(0xFFFFF3B8);
        c.drawCircle(0f, -1.2f, 1.25f, fill);
        // Only the width is set here, so the lamp outline keeps the gold set earlier for the rim.
        line.setStrokeWidth(0.35f);
        c.drawCircle(0f, -1.2f, 1.25f, line);

        c.restore();
    }

    // ---- math ----------------------------------------------------------------------

    private static PointF widen(PointF a, PointF b, float m, boolean leftSide) {
        // Scales the chosen point's offset from the midpoint of a and b by m. Example: a = (0, 0),
        // b = (10, 0) and m = 1.35 give (-1.75, 0) for the left side.
        float mx = (a.x + b.x) * 0.5f, my = (a.y + b.y) * 0.5f;
        PointF p = leftSide ? a : b;
        return new PointF(mx + (p.x - mx) * m, my + (p.y - my) * m);
    }

    /**
     * Quadratic Bernstein form: t = 0 gives p0 and t = 1 gives p2. The curve bends towards p1 but
     * does not pass through it.
     */
    private static PointF bezier(PointF p0, PointF p1, PointF p2, float t) {
        float u = 1 - t;
        return new PointF(
                u * u * p0.x + 2 * u * t * p1.x + t * t * p2.x,
                u * u * p0.y + 2 * u * t * p1.y + t * t * p2.y);
    }

    private static PointF tangent(PointF p0, PointF p1, PointF p2, float t) {
        float dx = 2 * (1 - t) * (p1.x - p0.x) + 2 * t * (p2.x - p1.x);
        float dy = 2 * (1 - t) * (p1.y - p0.y) + 2 * t * (p2.y - p1.y);
        // The 0.001 floor keeps the division finite where the derivative vanishes, which yields a
        // near-zero vector instead of NaN.
        float len = (float) Math.max(0.001, Math.hypot(dx, dy));
        return new PointF(dx / len, dy / len);
    }

    /**
     * Not clamped: t = 0 gives a, t = 1 gives b, and values outside 0 to 1 extrapolate.
     */
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
