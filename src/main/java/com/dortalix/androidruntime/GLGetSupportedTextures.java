/*
 * Acts as a GLSurfaceView renderer only to learn which compressed textures the device supports. On
 * the first surface creation it reads the GL extension string and picks one platform name. It
 * stores that name on the download activity and then starts that activity's remote data check.
 * Later surfaces and all frame callbacks do nothing.
 */
package com.dortalix.androidruntime;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the GL extensions once, names the platform whose compressed textures this device takes,
 * and then starts SlamDownloadActivity's remote data check.
 */
public class GLGetSupportedTextures implements GLSurfaceView.Renderer
{
	private SlamDownloadActivity mDownloadActivity = null;
	/**
	 * Set on the first onSurfaceCreated, so a recreated surface neither changes the stored
	 * platform nor starts a second check.
	 */
	private boolean bChecked = false;
	
	public GLGetSupportedTextures(SlamDownloadActivity activity)
	{
		mDownloadActivity = activity;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if(bChecked)
			return;
		bChecked = true;
		
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		if(extensions == null)
			extensions = "";
		
		String platformName = "ANDROID_ETC1";		// every GLES 2 device has ETC1
		// The order of the tests sets priority: a string listing both PVRTC and S3TC yields
		// ANDROID_PVRTC, and a null or unmatched string keeps ANDROID_ETC1.
		if(extensions.contains("GL_IMG_texture_compression_pvrtc"))
			platformName = "ANDROID_PVRTC";
		else if(extensions.contains("GL_AMD_compressed_ATC_texture") || extensions.contains("GL_ATI_texture_compression_atitc"))
			platformName = "ANDROID_ATC";
		else if(extensions.contains("GL_EXT_texture_compression_s3tc") || extensions.contains("GL_EXT_texture_compression_dxt1"))
			platformName = "ANDROID_DXT";
		
		mDownloadActivity.setPlatformNameToDownload(platformName);
		mDownloadActivity.CheckForRemoteData();
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}
	
	@Override
	public void onDrawFrame(GL10 gl)
	{
	}
}
