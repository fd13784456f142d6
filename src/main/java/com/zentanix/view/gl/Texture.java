package com.zentanix.view.gl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class is for loading a bitmap into an OpenGL texture and deleting
 * it once it's no longer used.
 */
public class Texture
{
	/**
	 * We only need one simple array to store the texture id.
	 */
	private int[] mTexture = new int[1];

	/**
	 * Constructor initializes an OpenGL texture from a bitmap.
	 * @param gl A GL object to assign and bind the texture with
	 * @param bitmap Bitmap to load into the texture
	 */
	public Texture(GL10 gl, Bitmap bitmap)
	{
		// Create, bind, and store one texture.
		gl.glGenTextures(1, mTexture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);

		// Load the bitmap into the texture.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// Set up texture filters.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_NEAREST);

		// Unbind the texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}

	/**
	 * Binds the texture.
	 * @param gl
	 */
	public void bind(GL10 gl)
	{
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
	}

	/**
	 * Delete texture.
	 * @param gl
	 */
	public void dispose(GL10 gl)
	{
		// Must run with the same context current that created the texture. Afterwards the id no
		// longer refers to the texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
		gl.glDeleteTextures(1, mTexture, 0);
	}

	/**
	 * Get the texture ID.
	 * @return texture ID
	 */
	public int getTextureId()
	{
		return mTexture[0];
	}
}
