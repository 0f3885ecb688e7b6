/*
 * Builds a 256-entry color lookup table from curve control points and feeds it to the "curve"
 * shader as a 256×1 texture. Points arrive through setAll or setRGB, or as strings through
 * updateParameter, which parses them with parseNodes. findCurve turns each point list into 256
 * output levels, and curveLookupData packs them into mLookupData. The texture is created from
 * mLookupData in the renderer's onBeforeDraw on the first draw, and is uploaded again there
 * whenever mLookupDataChanged is set, so the setters can run before any draw has happened.
 */
package com.kakao.fotolab.corinne.filters;

import android.opengl.GLES20;

import com.kakao.fotolab.corinne.FilterAssetManager;
import com.kakao.fotolab.corinne.core.Filter;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLProgram;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLTextureRenderer;
import com.kakao.fotolab.corinne.utils.L;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 곡선 필터.
 *
 */
public class CurveFilter extends Filter {

    public static final String MODULE = "curve";

    public static final String UNIFORM_LOOKUP = "lookup";

    /**
     * 파라미터 키 : 전체 포인트.
     * 입력값 : String
     *
     * @see CurveFilter#setAll(int[])
     * @see Filter#updateParameter(String, Object)
     */
    public static final String PARAM_ALL = "all";

    /**
     * 파라미터 키 : RGB 포인트.
     * 입력값 : String
     *
     * @see CurveFilter#setRGB(int[], int[], int[])
     * @see Filter#updateParameter(String, Object)
     */
    public static final String PARAM_RGB = "rgb";

    public static final String PARAM_RED = "red";

    public static final String PARAM_GREEN = "green";

    public static final String PARAM_BLUE = "blue";

    public static final int LOOKUP_WIDTH = 256;

    public static final int LOOKUP_HEIGHT = 1;

    /**
     * Last accepted control points as flat x,y pairs. The default {0,0,255,255} is the identity
     * line, and comparing against these lets the setters skip recomputing when the same points
     * arrive again.
     */
    private int[] mInputAll = {0, 0, 255, 255};
    private int[] mInputRed = {0, 0, 255, 255};
    private int[] mInputGreen = {0, 0, 255, 255};
    private int[] mInputBlue = {0, 0, 255, 255};

    /**
     * One packed pixel per input level 0..255: alpha in the top byte, then blue, then green, with
     * red in the lowest byte, as built by abgr.
     */
    private int[] mLookupData;
    private GLTexture mLookupTexture;
    /**
     * Set when mLookupData changes after the texture may already exist; onBeforeDraw uploads the
     * data and clears the flag.
     */
    private boolean mLookupDataChanged;

    public CurveFilter(GLContext threadContext) {
        super(threadContext, MODULE);
        // calc lookup table
        mLookupData = new int[256];
        // Starts as the identity table, e.g. entry 100 maps to 100 in every channel, so the filter
        // leaves colors unchanged until a curve is set.
        for(int i=0 ; i<256 ; i++) {
            mLookupData[i] = abgr(0xff, i, i, i);
        }
        // False because the texture is first created directly from this data, so no separate
        // upload is pending.
        mLookupDataChanged = false;
    }

    /**
     * 모든 채널 : R, G, B모두에 대해 곡선연산을 해준다.
     *
     * @param all 브라이트니스에 대한 곡선 연산에 필요한 커트 노드들
     *                  ex> (ix,iy),(tx,ty),(ux,uy) ... => int[]{ix,iy,tx,ty,ux,uy}
     *                      모든 채널 연산을 위해선 최소 2개의 힌지 노드가 필요하다. int[] {x0,y0,x1,y1} 즉 최소 입력 길이는 4이다.
     */
    public void setAll(int[] all) {
        // Two points (four ints) are the fewest findCurve accepts. An odd trailing int is dropped,
        // since cntNode / 2 rounds down.
        if (all == null || all.length < 4) {
            throw new IllegalArgumentException();
        }
        if (!Arrays.equals(all, mInputAll)) {
            int cntNode = all.length;
            mInputAll = Arrays.copyOf(all, cntNode);
            // update look-up data.
            curveLookupData(all, cntNode / 2);
            // update look-up texture; it is created on the first draw otherwise
            if (mLookupTexture != null) {
                mLookupTexture.update(mLookupData);
            }
            mLookupDataChanged = true;
        }
    }

    /**
     * RGB 개별 채널 연산.
     *
     * @param red 레드에 대한 곡선 연산에 필요한 커브 노드들
     * @param green 그린에 대한 곡선 연산에 필요한 커브 노드들
     * @param blue 블루에 대한 곡선 연산에 필요한 커브 노드들
     */
    public void setRGB(int[] red, int[] green, int[] blue) {
        // Each channel needs at least two points, the same minimum as setAll.
        if(red == null || red.length < 4
                || green == null || green.length < 4
                || blue == null || blue.length < 4) {
            throw new IllegalArgumentException();
        }

        // Each channel is copied only when it differs. Once any channel differs, all three curves
        // are recomputed, because curveLookupData rewrites every packed entry.
        boolean changed = false;
        if(!Arrays.equals(red, mInputRed)) {
            mInputRed = Arrays.copyOf(red, red.length);
            changed = true;
        }
        if(!Arrays.equals(green, mInputGreen)) {
            mInputGreen = Arrays.copyOf(green, green.length);
            changed = true;
        }
        if(!Arrays.equals(blue, mInputBlue)) {
            mInputBlue = Arrays.copyOf(blue, blue.length);
            changed = true;
        }
        if(changed) {
            curveLookupData(mInputRed, mInputRed.length / 2,
                    mInputGreen, mInputGreen.length / 2,
                    mInputBlue, mInputBlue.length / 2);
            // Unlike setAll, this leaves the texture alone; the upload happens on the next draw
            // through the flag.
            mLookupDataChanged = true;
        }
    }

    @Override
    public String[] getShader() {
        return FilterAssetManager.getInstance().getShader(MODULE);
    }

    @Override
    protected GLTextureRenderer createRenderer(GLProgram program) {
        final int locLookup = program.uniformLocation(UNIFORM_LOOKUP);
        return new GLTextureRenderer(program) {
            @Override
            protected void onBeforeDraw(Map<String, GLTexture> inputs) {
                // The lookup texture takes the unit index just past the input count, e.g. with one
                // input it is bound on TEXTURE_IDS[1] and the sampler uniform is set to 1.
                int textureIndex = inputs.size();
                GLES20.glActiveTexture(TEXTURE_IDS[textureIndex]);
                // Created on the first draw from the current table; later, flagged changes are
                // uploaded into the same texture object.
                if(mLookupTexture == null) {
                    mLookupTexture =
                            GLTexture.create(LOOKUP_WIDTH, LOOKUP_HEIGHT, IntBuffer.wrap(mLookupData));
                } else if(mLookupDataChanged) {
                    mLookupTexture.update(mLookupData);
                    mLookupDataChanged = false;
                }
                GLES20.glBindTexture(mLookupTexture.getTarget(), mLookupTexture.getName());
                GLES20.glUniform1i(locLookup, textureIndex);
            }
        };
    }

    @Override
    public void updateParameter(String key, Object value) {
        if(value == null) {
            return;
        }
        try {
            if(PARAM_ALL.equals(key)) {
                // PARAM_ALL expects "x,y:x,y:...". An empty string parses to null, and setAll then
                // throws IllegalArgumentException, which this catch does not handle.
                int[] v = parseNodes((String) value);
                setAll(v);

            } else if(PARAM_RGB.equals(key)) {
                // PARAM_RGB expects three node strings joined by ';' in red, green, blue order,
                // e.g. "0,0:255,255;0,0:128,200:255,255;0,0:255,255".
                String[] val = ((String)value).split(";");
                int[] r = parseNodes(val[0]);
                int[] g = parseNodes(val[1]);
                int[] b = parseNodes(val[2]);
                setRGB(r, g, b);
            }

        } catch (ClassCastException e) {
            // A value that is not a String is logged and ignored, so the curve stays unchanged.
            L.e(e);
        }
    }

    @Override
    public void release() {
        if(mLookupTexture != null) {
            mLookupTexture.delete();
        }
        super.release();
    }

    /**
     * 포인트 노드를 이용해 곡선을 룩업 테이블을 구성한다.
     *
     * @param nodes 곡선 입력 노드 값.
     * @param cnt int[] nodes의 각 원소는 2개의 x와 y값을 가진다. cnt는 x,y의 쌍으로된 원소 갯수.
     */
    private void curveLookupData(int[] nodes, int cnt) {
        // The same levels go into all three color channels, so this one curve acts on brightness.
        int aValue[] = findCurve(nodes, cnt);
        for (int j = 0; j < 256; j++) {
            mLookupData[j] = abgr(0xff, aValue[j], aValue[j], aValue[j]);
        }
    }

    private void curveLookupData(int[] r, int rCnt, int[] g, int gCnt, int[] b, int bCnt) {
        int rValue[] = findCurve(r, rCnt);
        int gValue[] = findCurve(g, gCnt);
        int bValue[] = findCurve(b, bCnt);
        for (int j = 0; j < 256; j++) {
            // Blue goes in bits 16-23 and red in the low byte, matching abgr's argument order.
            mLookupData[j] = abgr(0xff, bValue[j], gValue[j], rValue[j]);
        }
    }

    /**
     * 포인트 노드를 읽어 int배열로 변환한다.
     * @param pnts 포인트 노드 포맷("x,y:x,y:x,y")의 스트링
     * @return int 포인트 노드 배열
     */
    private int[] parseNodes(String pnts) {
        // Each ':'-separated token is one point "x,y". A token without a comma, or one that is not
        // a number, raises an unchecked exception that updateParameter does not catch.
        int[] nodes = null;
        // Null or empty input returns null rather than an empty array.
        if (pnts != null && pnts.length() > 0) {
            StringTokenizer st = new StringTokenizer(pnts, ":");
            int cntNode = st.countTokens();
            nodes = new int[cntNode * 2];

            for(int j = 0; j < cntNode; j++)
            {
                String pStr = st.nextToken();
                StringTokenizer stp = new StringTokenizer(pStr, ",");
                int x = Integer.parseInt(stp.nextToken());
                int y = Integer.parseInt(stp.nextToken());
                nodes[j * 2] = x;
                nodes[j * 2 + 1] = y;
            }
        }

        return nodes;
    }

    /**
     * 룩업 테이블 설정을 위해 곡선의 값을 계산한다.
     *
     * @param nodes 곡선을 결정하는 포인트 노드의 값들
     * @param cnt nodes의 각 원소는 x, y값을 가지는 2개의 쌍의 원소로되어있다. cnt는 x,y 쌍의 원소개수.
     * @return 곡선의 각 x좌표에 해당하는 y 좌표를 담은 배열.
     */
    private int[] findCurve(int[] nodes, int cnt) {
        // result[x] is the output level for input level x, truncated toward zero and clamped to
        // 0..255.
        int[] result = new int[256];

        if (cnt == 2) {
            // Linear interpolation between the two nodes
            float ix, iy, tx, ty;
            ix = nodes[0];
            iy = nodes[1];
            tx = nodes[2];
            ty = nodes[3];
            float s;
            for (int x = 0; x < 256; x++) {
                // Slope times the offset from the first point. E.g. points (64,0) and (192,255)
                // give s = 255/128*64 = 127.5 at x=128, stored as 127; levels at or below 64
                // become 0, and levels at or above 192 become 255.
                s = (ty - iy) / (tx - ix) * (x - ix) + iy;
                if (x <= ix)
                    s = iy;
                else if (x >= tx)
                    s = ty;

                // The cast truncates toward zero; the clamp then handles points whose y lies
                // outside 0..255.
                int val = (int)s;
                if (val > 255)
                    val = 255;
                else if (val < 0)
                    val = 0;

                result[x] = val;
            }
        } else {
            // Cubic spline interpolation
            float z[] = new float[cnt];
            float a[] = new float[cnt];
            float b[] = new float[cnt];
            float c[] = new float[cnt];
            float d[] = new float[cnt];
            z[0] = 0;
            a[0] = 0;
            b[0] = 0;
            c[0] = 0;
            d[0] = 0;

            float p, q;
            float Px, Qx;

            float t[] = new float[cnt];
            float h[] = new float[cnt];
            float y[] = new float[cnt];

            // t holds the point x values, y the outputs, and h[i] the width of interval i. The x
            // values must strictly increase, since every h is used as a divisor.
            for (int i = 0; i < cnt; i++) {
                t[i] = nodes[i * 2];
                y[i] = nodes[i * 2 + 1];
                if (i + 1 < cnt) {
                    t[i + 1] = nodes[(i + 1) * 2];
                    h[i] = t[i + 1] - t[i];
                }
            }

            // For each interior point, a, d and c form the sub-, main and super-diagonals of the
            // tridiagonal system for z, and b holds its right-hand side built from the slope
            // differences on both sides.
            for (int i = 1; i < cnt - 1; i++) {
                a[i] = h[i - 1];
                d[i] = 2 * (h[i - 1] + h[i]);
                c[i] = h[i];
                b[i] = (6 / h[i - 1]) * (y[i - 1] - y[i])
                        + (6 / h[i]) * (y[i + 1] - y[i]);
            }

            // Forward elimination over the interior rows leaves the last pivot in p and its right
            // side in q, which gives z[cnt-2] = q / p.
            p = d[1];
            q = b[1];
            for (int i = 2; i < cnt - 1; i++) {
                Px = p;
                Qx = q;
                p = d[i] - (c[i - 1] / Px) * a[i];
                q = b[i] - (Qx / Px) * a[i];
            }
            z[cnt - 1] = 0;
            z[cnt - 2] = q / p;
            z[cnt - 3] = (b[cnt - 2] - d[cnt - 2] * z[cnt - 2]) / a[cnt - 2];
            // Back-substitution fills the remaining interior z values from each row's equation,
            // moving toward the start.
            for (int i = cnt - 4; i > 1; i--) {
                z[i] = (b[i + 1] - d[i + 1] * z[i + 1] - c[i + 1] * z[i + 2])
                        / a[i + 1];
            }
            z[1] = (b[1] - c[1] * z[2]) / d[1];
            // With three points, z[cnt-3] above is z[0], so this reset restores the natural end
            // condition.
            z[0] = 0;

            float x_ti;
            float tip1_x;
            float s;
            // cIdx is the current segment. It advances at most one step per x, which is enough
            // because strictly increasing integer x values mean each unit step of x crosses at
            // most one point.
            int cIdx = 0;

            for (int x = 0; x < 256; x++) {
                // Segment i covers x in (t[i], t[i+1]]; the cnt - 2 bound keeps cIdx + 1 a valid
                // index.
                if (x > t[cIdx + 1] && cIdx < cnt - 2) cIdx++;
                x_ti = x - t[cIdx];
                tip1_x = t[cIdx + 1] - x;

                // Outside the first and last points the curve stays flat at their y values;
                // inside, the spline formula for the segment is evaluated, with h[cIdx] as the
                // segment width.
                if (x <= t[0])
                    s = y[0];
                else if (x >= t[cnt - 1])
                    s = y[cnt - 1];
                else
                    s = z[cIdx + 1] / (6 * h[cIdx]) * x_ti * x_ti
                            * x_ti + z[cIdx] / (6 * h[cIdx]) * tip1_x
                            * tip1_x * tip1_x + (y[cIdx + 1] / h[cIdx] - z[cIdx + 1]
                            / 6 * h[cIdx])
                            * (x - t[cIdx]) + (y[cIdx] / h[cIdx] - z[cIdx] / 6
                            * h[cIdx])
                            * (t[cIdx + 1] - x);

                int val = (int) s;
                if (val > 255)
                    val = 255;
                else if (val < 0)
                    val = 0;

                result[x] = val;
            }
        }
        return result;
    }

    /**
     * Packs four 8-bit values. Callers pass values already clamped to 0..255, so no bits overlap.
     */
    private int abgr(int a, int b, int g, int r) {
        return (a << 24) | (b << 16) | (g << 8) | r;
    }
}
