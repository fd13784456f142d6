/*
 * Keeps interleaved per-vertex floats and optional 16-bit indices in native-order direct buffers
 * that GL 1.x client arrays read. Callers fill data with setVertices and setIndices, then bind to
 * point the vertex, color and texture-coordinate arrays into the shared buffer, issue draw calls,
 * and unbind.
 */
package com.zentanix.view.gl;

import java.lang.ref.SoftReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Vertices
{
	private final FloatBuffer mVertices;
	private final IntBuffer mVertexIntBuffer;
	private final ByteBuffer mByteBuffer;
	private final ShortBuffer mIndices;

	private boolean mHasColor = false;
	private boolean mHasTexCoords = false;
	private int mVertexSize = 0;
	private static SoftReference<int[]> sIntArray = new SoftReference<int[]>(
			new int[0]);

	public Vertices(int maxVertices, int maxIndices, boolean hasColor,
			boolean hasTexCoords)
	{
		mHasColor = hasColor;
		mHasTexCoords = hasTexCoords;
		// Stride in bytes: three position floats plus four color and two texture floats when
		// enabled; with both, (3+4+2)*4 = 36.
		mVertexSize = (3 + (hasColor ? 4 : 0) + (hasTexCoords ? 2 : 0)) * 4;

		mByteBuffer = ByteBuffer.allocateDirect(maxVertices * mVertexSize)
				.order(ByteOrder.nativeOrder());
		((Buffer) mByteBuffer).position(0);
		mVertices = mByteBuffer.asFloatBuffer();
		
		// Int view of the same bytes, used to write the vertex data in setVertices
		mVertexIntBuffer = mByteBuffer.asIntBuffer();

		if (maxIndices > 0)
		{
			ByteBuffer buffer = ByteBuffer.allocateDirect(maxIndices
					* Short.SIZE / 8).order(ByteOrder.nativeOrder());
			mIndices = buffer.asShortBuffer();
		} else
		{
			mIndices = null;
		}
	}

	public void setVertex(float vert, int index)
	{
		// index counts floats from the start of the buffer, not vertices.
		mVertices.put(index, vert);
	}

	public void setVertices(float[] vertices, int offset)
	{
		((Buffer) mVertices).clear();
		// tmp storage for speed
		int[] tmp = sIntArray.get();
		// The static scratch array is shared by every instance and regrown when it has been
		// collected or is too short.
		if (tmp == null || tmp.length < vertices.length)
		{
			tmp = new int[vertices.length];
			sIntArray = new SoftReference<int[]>(tmp);
		}
		for (int i = 0; i < vertices.length; i++) {
			// Raw bit conversion keeps each float's exact bit pattern, so writing through the int
			// view stores the same values.
			tmp[i] = Float.floatToRawIntBits(vertices[i]);
		}
		((Buffer) mByteBuffer).position(mByteBuffer.position() + vertices.length * 4);
		((Buffer) mVertices).position(mVertices.position() + vertices.length);
		
		// The int view shares the same bytes; the flips afterwards leave the float view at
		// position 0 with its limit at the number of floats written.
		mVertexIntBuffer.put(tmp, 0, vertices.length);
		((Buffer) mByteBuffer).flip();
		((Buffer) mVertices).flip();
		((Buffer) mVertexIntBuffer).flip();
	}
	
	public void setIndices(short[] indices, int offset) {
		((Buffer) mIndices).clear();
		mIndices.put(indices, offset, indices.length);
		((Buffer) mIndices).flip();
	}

	public void bind(GL10 gl10)
	{
		gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		((Buffer) mVertices).position(0);
		// Each pointer starts at its field's float offset inside the first vertex (0 for position,
		// 3 for color, 7 or 3 for texture) and steps by the stride in bytes.
		gl10.glVertexPointer(3, GL10.GL_FLOAT, mVertexSize, mVertices);
		if (mHasColor)
		{
			gl10.glEnableClientState(GL10.GL_COLOR_ARRAY);
			((Buffer) mVertices).position(3);
			gl10.glColorPointer(4, GL10.GL_FLOAT, mVertexSize, mVertices);
		}
		if (mHasTexCoords)
		{
			gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			((Buffer) mVertices).position(mHasColor ? 7 : 3);
			gl10.glTexCoordPointer(2, GL10.GL_FLOAT, mVertexSize, mVertices);
		}
	}

	public void draw(GL10 gl10, int primitiveType, int offset, int numVertices)
	{
		if (mIndices != null)
		{
			((Buffer) mIndices).position(offset);
			// With indices, offset is a position in the index buffer and numVertices counts the
			// indices read from it.
			gl10.glDrawElements(primitiveType, numVertices,
					GL10.GL_UNSIGNED_SHORT, mIndices);
		} else
		{
			gl10.glDrawArrays(primitiveType, offset, numVertices);
		}
	}

	public void unbind(GL10 gl10)
	{
		if (mHasTexCoords)
		{
			gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		if (mHasColor)
		{
			gl10.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
	}
}
