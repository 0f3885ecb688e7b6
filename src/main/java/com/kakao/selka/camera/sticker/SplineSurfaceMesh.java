/*
 * Builds a grid mesh whose vertex positions lie on a bicubic Bezier surface over sixteen fixed
 * control points. It packs vertices and triangle indices into native-order direct buffers ready
 * for GL. The constructor samples the surface once per grid point, writes interleaved position and
 * texture coordinates, and emits two triangles per cell. It then hands both arrays to setIndices
 * and setVertices, which fill the buffers and the counts that the getters return. Until the
 * constructor finishes, the counts read -1 and the buffers are null.
 */
package com.kakao.selka.camera.sticker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class SplineSurfaceMesh {
    public static final int FLOAT_SIZE = Float.SIZE / Byte.SIZE;
    public static final int SHORT_SIZE = Short.SIZE / Byte.SIZE;

    public static final int POSITION_COMPONENT_COUNT = 3;  // X, Y, Z
    public static final int TEXCOORD_COMPONENT_COUNT = 2;  // S, T
    public static final int VERTEX_COMPONENT_COUNT = POSITION_COMPONENT_COUNT + TEXCOORD_COMPONENT_COUNT;  // Vertex = { X, Y, Z, S, T }
    public static final int INDEX_COMPONENT_COUNT = 6;  // two triangles

    public static final int POSITION_OFFSET = 0;
    public static final int TEXCOORD_OFFSET = POSITION_OFFSET + POSITION_COMPONENT_COUNT;

    /**
     * 5 floats × 4 bytes = 20 bytes per interleaved vertex.
     */
    public static final int VERTEX_STRIDE = VERTEX_COMPONENT_COUNT * FLOAT_SIZE;

    private FloatBuffer verticesBuffer = null;
    private ShortBuffer indicesBuffer = null;
    private int numOfIndices = -1;
    private int numOfVertices = -1;

    public SplineSurfaceMesh(float width, float height, int widthSegments, int heightSegments) {
        // Each of the (widthSegments+1)×(heightSegments+1) grid points gets five floats; 10×10
        // segments gives 121 vertices and 605 floats. The index array is sized six per grid point,
        // but only the widthSegments×heightSegments cells that have a right and an upper neighbour
        // write indices. The remaining entries stay 0 and still count toward numOfIndices: with
        // 10×10, 600 of 726 are written and the rest describe zero-area triangles at vertex 0.
        float[] vertices = new float[(widthSegments + 1) * (heightSegments + 1) * VERTEX_COMPONENT_COUNT];
        short[] indices = new short[(widthSegments + 1) * (heightSegments + 1) * INDEX_COMPONENT_COUNT];

        float x = width / -2.0f;
        float y = height / -2.0f;
        float u = 0.0f;
        float v = 0.0f;
        // Segment counts must be positive; a zero count makes these float divisions infinite.
        float dx = width / widthSegments;
        float dy = height / heightSegments;
        float du = 1.0f / widthSegments;
        float dv = 1.0f / heightSegments;

        int voff = 0;
        int ioff = 0;
        short mw = (short)(widthSegments + 1);
        int indexInMesh;

        // s runs from 0 to 1 down the rows and t from 1 to 0 across the columns; i and j are reset
        // to 1 - s and 1 - t after each change.
        float s = 0.0f;
        float i = 1.0f - s;
        float t = 1.0f;
        float j = 1.0f - t;

        //A = [-1  1 0]
        //B = [-0.3  1 0]
        //C = [0.3  1 0]
        //D = [1  1 0]
        //E = [-1  0.3 0]
        //F = [-0.3 0.3 0]
        //G = [0.3 0.3 0]
        //H = [1  0.3 0]
        //I = [-1  -0.3 0]
        //J = [-0.3 -0.3 0]
        //K = [0.3 -0.3 0]
        //L = [1  -0.3 0]
        //M = [-1  -1 0]
        //N = [-0.3  -1 0]
        //O = [0.3  -1 0]
        //P = [1  -1 0]

        float ax = -1.0f;
        // Every row repeats the same x values and every column the same y values, with z at 0. So
        // x depends only on t and y only on s, and the surface is the flat square -1..1. The ±0.3
        // inner points only shift the grid spacing: with 10 columns, the second x is -0.7928
        // rather than -0.8.
        float ay = 1.0f;
        float az = 0.0f;

        float bx = -0.3f;
        float by = 1.0f;
        float bz = 0.0f;

        float cx = 0.3f;
        float cy = 1.0f;
        float cz = 0.0f;

        float dx2 = 1.0f;
        float dy2 = 1.0f;
        float dz2 = 0.0f;

        float ex = -1.0f;
        float ey = 0.3f;
        float ez = 0.0f;

        float fx = -0.3f;
        float fy = 0.3f;
        float fz = 0.0f;

        float gx = 0.3f;
        float gy = 0.3f;
        float gz = 0.0f;

        float hx = 1.0f;
        float hy = 0.3f;
        float hz = 0.0f;

        float ix = -1.0f;
        float iy = -0.3f;
        float iz = 0.0f;

        float jx = -0.3f;
        float jy = -0.3f;
        float jz = 0.0f;

        float kx = 0.3f;
        float ky = -0.3f;
        float kz = 0.0f;

        float lx = 1.0f;
        float ly = -0.3f;
        float lz = 0.0f;

        float mx = -1.0f;
        float my = -1.0f;
        float mz = 0.0f;

        float nx = -0.3f;
        float ny = -1.0f;
        float nz = 0.0f;

        float ox = 0.3f;
        float oy = -1.0f;
        float oz = 0.0f;

        float px = 1.0f;
        float py = -1.0f;
        float pz = 0.0f;

        float xv;
        float yv;
        float zv;
        for (int row = 0; row < heightSegments + 1; row++) {
            for (int col = 0; col < widthSegments + 1; col++) {
                // Each row of control points is weighted by s³, 3s²i, 3si², i³ and each column by
                // t³, 3t²j, 3tj², j³, which gives the 1-3-3-1 by 1-3-3-1 coefficients. At row 0 (s
                // = 0, i = 1) only M..P contribute, and at column 0 (t = 1, j = 0) only the first
                // column does, so the first vertex is M = (-1, -1, 0) and row 0 ends near P = (1,
                // -1, 0).
                xv=
                    (ax *s*s*s*t*t*t + 3*bx * s*s*s*t*t*j + 3*cx * s*s*s*t*j*j + dx2 *s*s*s*j*j*j)
                +
                    (3*ex * s*s*i*t*t*t + 9*fx * s*s*i*t*t*j + 9*gx * s*s*i*t*j*j + 3*hx * s*s*i*j*j*j)
                +
                    (3*ix * s*i*i*t*t*t + 9*jx * s*i*i*t*t*j + 9*kx * s*i*i*t*j*j + 3*lx * s*i*i*j*j*j)
                +
                    (mx * i*i*i*t*t*t + 3*nx * i*i*i*t*t*j + 3*ox * i*i*i*t*j*j + px * i*i*i*j*j*j);
                yv=
                    (ay *s*s*s*t*t*t + 3*by * s*s*s*t*t*j + 3*cy * s*s*s*t*j*j + dy2 *s*s*s*j*j*j)
                        +
                    (3*ey * s*s*i*t*t*t + 9*fy * s*s*i*t*t*j + 9*gy * s*s*i*t*j*j + 3*hy * s*s*i*j*j*j)
                        +
                    (3*iy * s*i*i*t*t*t + 9*jy * s*i*i*t*t*j + 9*ky * s*i*i*t*j*j + 3*ly * s*i*i*j*j*j)
                        +
                    (my * i*i*i*t*t*t + 3*ny * i*i*i*t*t*j + 3*oy * i*i*i*t*j*j + py * i*i*i*j*j*j);
                zv=
                    (az *s*s*s*t*t*t + 3*bz * s*s*s*t*t*j + 3*cz * s*s*s*t*j*j + dz2 *s*s*s*j*j*j)
                        +
                    (3*ez * s*s*i*t*t*t + 9*fz * s*s*i*t*t*j + 9*gz * s*s*i*t*j*j + 3*hz * s*s*i*j*j*j)
                        +
                    (3*iz * s*i*i*t*t*t + 9*jz * s*i*i*t*t*j + 9*kz * s*i*i*t*j*j + 3*lz * s*i*i*j*j*j)
                        +
                    (mz * i*i*i*t*t*t + 3*nz * i*i*i*t*t*j + 3*oz * i*i*i*t*j*j + pz * i*i*i*j*j*j);

                // Vertex = {X, Y, Z, S, T}
                vertices[voff++] = xv;
                vertices[voff++] = yv;
                vertices[voff++] = zv;
                // Texture coordinates grow linearly with the grid index, from 0 at the first
                // column or row to 1 at the last, independent of the Bezier positions.
                vertices[voff++] = u + (col * du);
                vertices[voff++] = v + (row * dv);

                // Index
                indexInMesh = (widthSegments + 1) * row + col;
                if (row < heightSegments && col < widthSegments) {
                    // Two triangles per cell from its lower-left corner n: (n, n+1, n+mw) and
                    // (n+1, n+1+mw, n+mw); for n = 0 and mw = 11 these are 0,1,11 and 1,12,11. The
                    // cast keeps 16 bits, so vertex numbers above 65535 wrap; 255×255 segments
                    // already gives 65536 vertices.
                    indices[ioff++] = (short)indexInMesh;
                    indices[ioff++] = (short)(indexInMesh + 1);
                    indices[ioff++] = (short)(indexInMesh + mw);

                    indices[ioff++] = (short)(indexInMesh + 1);
                    indices[ioff++] = (short)(indexInMesh + 1 + mw);
                    indices[ioff++] = (short)(indexInMesh + 1 + mw - 1);
                }

                // t falls by repeated subtraction, so the last column's t reaches 0 only up to
                // float rounding.
                t= t - 1.0f / widthSegments;
                j = 1.0f - t;
            }
            s = s + 1.0f / heightSegments;
            i = 1.0f - s;
            // Each new row restarts t at 1, so its columns again begin at the first control
            // column.
            t = 1;
            j = 1.0f - t;
        }

        setIndices(indices);
        setVertices(vertices);
    }

    public FloatBuffer getVerticesBuffer() {
        return verticesBuffer;
    }

    public ShortBuffer getIndicesBuffer() {
        return indicesBuffer;
    }

    public int getNumOfVertices() {
        return numOfVertices;
    }

    public int getNumOfIndices() {
        return numOfIndices;
    }

    protected void setVertices(float[] vertices) {
        // GL reads client arrays from native memory, so the buffer is direct and in native byte
        // order; the position is rewound after put so readers start at the first vertex.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * FLOAT_SIZE);
        vbb.order(ByteOrder.nativeOrder());
        verticesBuffer = vbb.asFloatBuffer();
        verticesBuffer.put(vertices);
        verticesBuffer.position(0);
        // Vertex count is floats divided by 5; 605 / 5 = 121.
        numOfVertices = vertices.length / VERTEX_COMPONENT_COUNT;
    }

    protected void setIndices(short[] indices) {
        // Same layout rules as setVertices, with 2 bytes per index.
        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * SHORT_SIZE);
        ibb.order(ByteOrder.nativeOrder());
        indicesBuffer = ibb.asShortBuffer();
        indicesBuffer.put(indices);
        indicesBuffer.position(0);
        numOfIndices = indices.length;
    }
}
