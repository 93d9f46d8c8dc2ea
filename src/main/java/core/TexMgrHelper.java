/*
 * Loads image assets into OpenGL textures for native code. onCreate stores the Context and GL
 * object and tells native code the context is valid, and onDestroy clears both and reports it
 * invalid. loadResourceIntoTexture depends on that state, so it must run between the two on the GL
 * thread. It decodes a .png or .jpg asset and uploads it with mipmaps when both sides are powers
 * of two. Otherwise it places the image inside a larger power-of-two texture and reports both
 * sizes to native code.
 */
package core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class TexMgrHelper
{
	static Context context = null;
	static GL10 gl = null;

	public static void onCreate(Context aContext, GL10 aGl) {
		context = aContext;
		gl = aGl;
		 notifyGLContextValid();
	}

	public static void onDestroy() {
		context = null;
		gl = null;
		notifyGLContextInvalid();
	}

	/**
	 * Caps at 2^30, which avoids shifting past the int range. For example, 300 gives 512, 512
	 * gives 512, and 0 or a negative number gives 1.
	 */
	public static int nextPowerOf2(int num) {
		int pot = 1 << 30;
		if (num >= pot ) return pot;
		for ( pot = 1; pot < num; pot <<= 1) ;
		return pot;
	}

	public static boolean loadResourceIntoTexture(String texName)
	{
		String assetName = texName + ".png";
		Bitmap bitmap = bitmapFromAsset(context, assetName);
		if ( bitmap == null ) {
			Log.d("Texture not found as .png, trying as .jpg");
			assetName = texName + ".jpg";
			bitmap = bitmapFromAsset(context, assetName);
			if ( bitmap == null ) {
				Log.w("Error loading texture '" + texName + "' with oglTexId ''");
			return false;
			}
		}
		int imgW = bitmap.getWidth();
		int imgH = bitmap.getHeight();
		int texW = nextPowerOf2(imgW);
		int texH = nextPowerOf2(imgH);
		// Mipmaps are used only when both sides already equal their next power of two, for example
		// 256x128 but not 300x128.
		boolean useMipmaps = ( imgW == texW && imgH == texH );

		// generate texture and bind to it.
		int[] oglTexIds = new int[1];
		gl.glGenTextures(1, oglTexIds, 0);
		int oglTexId = oglTexIds[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, oglTexId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		if (useMipmaps)
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		else
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

		if (useMipmaps) {
			// With GL11 the driver builds the lower levels automatically once the base level is
			// uploaded. The flag must be set before that upload.
			if (gl instanceof GL11) {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			} else {
				buildMipmap(gl, bitmap);
			}
		}else{
			// now put the texture into the allocated texture mem, either
			// directly or in scaled box if image is non-pot.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texW, texH, 0,
					GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
			// The full power-of-two texture is allocated empty first, and the image is copied into
			// its corner at (0, 0). A 300x200 image thus fills part of a 512x256 texture.
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap, GL10.GL_RGBA,
					GL10.GL_UNSIGNED_BYTE);
		}
		bitmap.recycle();
		// Passes the texture id with both image and texture sizes to native code.
		notifyTexInfoData(oglTexId, imgW, imgH, texW, texH);
		Log.d("Loaded texture '" + texName + "' with oglTexId ''");
		return true;
	}

	//----------------------------------------------------------------------------
	private static Bitmap bitmapFromAsset(Context context, String assetName) {
		AssetManager  am = context.getAssets();
		InputStream istr;
		try {
			// A missing asset is logged and returns null, which lets the caller try the next
			// extension.
			istr = am.open(assetName);
		} catch (IOException e) {
			Log.w("GLView: cannot create bitmap from asset " + assetName);
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		try {
			istr.close();
		} catch (IOException e) {
		}
		return bitmap;
	}

	//----------------------------------------------------------------------------
	private static void buildMipmap(GL10 gl, Bitmap bitmap) {
		int level = 0;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		// Uploads halved levels down to 1x1; a 4x4 image yields levels 0 to 2, and so does a 4x1 image.
		while( height >= 1 || width >= 1 ) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
			if ( height == 1 && width == 1 ) break;

			level++;
			// Each side halves independently but never drops below 1.
			height = Math.max(1, height / 2);
			width = Math.max(1, width / 2);
			Bitmap bitmap2 = Bitmap.createScaledBitmap(
						bitmap, width, height, true);
			// Each scaled copy replaces the previous bitmap, which is recycled once it has been
			// uploaded.
			bitmap.recycle();
			bitmap = bitmap2;
		}
	}

	// ----------------------------------------------------------------------------
	private static native void notifyGLContextValid();

	private static native void notifyGLContextInvalid();

	private static native void notifyTexInfoData(int oglTexId, int imgW, int imgH,
			int texW, int texH);

}
