/*
 * Holds one textured, colored quad as four interleaved vertices of nine floats each (position,
 * RGBA color, texture coordinate), drawn as two triangles through a Vertices buffer. Setters
 * rewrite slots of the float array and push it to the buffer; callers bind, draw any number of
 * times, then unbind.
 */
package com.zentanix.view.gl;

import javax.microedition.khronos.opengles.GL10;

public class Rectangle {
	private Vertices mVertices = null;
	private Texture mTexture = null;
	private final short[] mRectangleIndices = new short[] { 0, 1, 2, 2, 3, 0 };
	private float[] mVerticeCoord = null;
	private float mWidth = 0;
	private float mHeight = 0;

	public Rectangle(float x, float y, float z, float width, float height, float textureWidth, float textureHeight) {
		mVertices = new Vertices(4, 6, true, true);
		mVertices.setIndices(mRectangleIndices, 0);
		// Vertices run bottom-left, bottom-right, top-right, top-left, all white and opaque; the
		// texture's v is textureHeight on the bottom edge and 0 on the top.
		mVerticeCoord = new float[] { x, y, z, 1, 1,
				1, 1, 0, textureHeight, x + width, y, z, 1, 1, 
				1, 1, textureWidth, textureHeight, x + width,
				y + height, z, 1, 1, 1, 1, textureWidth, 0, x, y + height, z, 1,
				1, 1, 1, 0, 0 };
		mVertices.setVertices(mVerticeCoord, 0);
		mWidth = width;
		mHeight = height;
	}
	
	public Rectangle(float x, float y, float z, float width, float height) {
		this(x, y, z, width, height, 1, 1);
	}

	public void setTexture(Texture texture) {
		mTexture = texture;
	}
	
	public void setColor(float red, float green, float blue) {
		// The step is 36/4 = 9 floats, one vertex, starting at the red slot, so it writes at
		// indices 3, 12, 21 and 30.
		for (int i = 3; i < mVerticeCoord.length; i += mVerticeCoord.length/4) {
			mVerticeCoord[i] = red;
			mVerticeCoord[i+1] = green;
			mVerticeCoord[i+2] = blue;
		}
		mVertices.setVertices(mVerticeCoord, 0);	
	}
	
	public void setAlpha(float alpha) {
		// Slot 6 of each vertex is alpha; only changed values are written, one float at a time,
		// into the buffer.
		for (int i = 6; i < mVerticeCoord.length; i += mVerticeCoord.length/4) {
			if (alpha != mVerticeCoord[i]) {
				mVerticeCoord[i] = alpha;
				mVertices.setVertex(mVerticeCoord[i], i);
			}
		}	
	}

	/**
	 * Moves the quad so its bottom-left corner is at (x, y, z), keeping the size given to the
	 * constructor.
	 */
	public void draw(GL10 gl, float x, float y, float z) {
		mVerticeCoord[0] = x;
		mVerticeCoord[1] = y;
		mVerticeCoord[2] = z;
		mVerticeCoord[9] = mWidth + x;
		mVerticeCoord[10] = y;
		mVerticeCoord[11] = z;
		mVerticeCoord[18] = mWidth + x;
		mVerticeCoord[19] = mHeight + y;
		mVerticeCoord[20] = z;
		mVerticeCoord[27] = x;
		mVerticeCoord[28] = mHeight + y;
		mVerticeCoord[29] = z;
		mVertices.setVertices(mVerticeCoord, 0);
		draw(gl);
	}
	
	public void draw(GL10 gl, float x, float y) {
		mVerticeCoord[0] = x;
		mVerticeCoord[9] = mWidth + x;
		mVerticeCoord[18] = mWidth + y;
		mVerticeCoord[27] = y;
		mVertices.setVertices(mVerticeCoord, 0);
		draw(gl);
	}

	public void draw(GL10 gl) {
		mVertices.draw(gl, GL10.GL_TRIANGLES, 0, 6);
	}

	public void bind(GL10 gl) {
		if (mTexture != null)
			mTexture.bind(gl);
		mVertices.bind(gl);
	}

	public void unbind(GL10 gl) {
		mVertices.unbind(gl);
	}
}
