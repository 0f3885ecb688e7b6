package com.kakao.selka.camera.sticker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Flat grid mesh of width x height centred on the origin at Z = 0, the plain counterpart of
 * SplineSurfaceMesh. Texture coordinates form a uniform 0..1 grid with (0, 0) at the bottom-left
 * corner (-width/2, -height/2).
 */
public class PlaneTextureMesh {
    public static final int FLOAT_SIZE = Float.SIZE / Byte.SIZE;
    public static final int SHORT_SIZE = Short.SIZE / Byte.SIZE;

    public static final int POSITION_COMPONENT_COUNT = 3;  // X, Y, Z
    public static final int TEXCOORD_COMPONENT_COUNT = 2;  // S, T
    public static final int VERTEX_COMPONENT_COUNT = POSITION_COMPONENT_COUNT + TEXCOORD_COMPONENT_COUNT;  // Vertex = { X, Y, Z, S, T }
    public static final int INDEX_COMPONENT_COUNT = 6;  // two triangles

    public static final int POSITION_OFFSET = 0;
    public static final int TEXCOORD_OFFSET = POSITION_OFFSET + POSITION_COMPONENT_COUNT;

    public static final int VERTEX_STRIDE = VERTEX_COMPONENT_COUNT * FLOAT_SIZE;

    private FloatBuffer verticesBuffer = null;
    private ShortBuffer indicesBuffer = null;
    private int numOfIndices = -1;
    private int numOfVertices = -1;

    public PlaneTextureMesh(float width, float height, int widthSegments, int heightSegments) {
        float[] vertices = new float[(widthSegments + 1) * (heightSegments + 1) * VERTEX_COMPONENT_COUNT];
        // One pair of triangles per cell: 10x10 segments give 100 cells and 600 indices.
        short[] indices = new short[widthSegments * heightSegments * INDEX_COMPONENT_COUNT];

        float x = width / -2.0f;
        float y = height / -2.0f;
        float dx = width / widthSegments;
        float dy = height / heightSegments;
        float du = 1.0f / widthSegments;
        float dv = 1.0f / heightSegments;

        int voff = 0;
        int ioff = 0;
        // Unsigned short indices limit the grid to 65536 vertices.
        short mw = (short) (widthSegments + 1);
        int indexInMesh;

        for (int row = 0; row < heightSegments + 1; row++) {
            for (int col = 0; col < widthSegments + 1; col++) {
                // Vertex = {X, Y, Z, S, T}. X follows the column and Y the row, so with width 2
                // and 10 segments, column 5 lies at X = 0 with S = 0.5.
                vertices[voff++] = x + (col * dx);
                vertices[voff++] = y + (row * dy);
                vertices[voff++] = 0.0f;
                vertices[voff++] = col * du;
                vertices[voff++] = row * dv;

                // The last column and the last row only supply vertices; they start no cell.
                indexInMesh = (widthSegments + 1) * row + col;
                if (row < heightSegments && col < widthSegments) {
                    // Two triangles per cell: (this, right, above) and (right, above-right,
                    // above), the same winding as SplineSurfaceMesh.
                    indices[ioff++] = (short) indexInMesh;
                    indices[ioff++] = (short) (indexInMesh + 1);
                    indices[ioff++] = (short) (indexInMesh + mw);

                    indices[ioff++] = (short) (indexInMesh + 1);
                    indices[ioff++] = (short) (indexInMesh + 1 + mw);
                    indices[ioff++] = (short) (indexInMesh + mw);
                }
            }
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
        // Direct buffer in native byte order so GL can read it from client memory; the position is
        // reset so readers start at the first vertex.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * FLOAT_SIZE);
        vbb.order(ByteOrder.nativeOrder());
        verticesBuffer = vbb.asFloatBuffer();
        verticesBuffer.put(vertices);
        verticesBuffer.position(0);
        numOfVertices = vertices.length / VERTEX_COMPONENT_COUNT;
    }

    protected void setIndices(short[] indices) {
        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * SHORT_SIZE);
        ibb.order(ByteOrder.nativeOrder());
        indicesBuffer = ibb.asShortBuffer();
        indicesBuffer.put(indices);
        indicesBuffer.position(0);
        numOfIndices = indices.length;
    }
}
