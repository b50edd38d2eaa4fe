/*
 * Keeps the screen-recording state shared between the Unity side and the Android capture code.
 * Static fields hold the projection grant, the capture size and the Unity callback target, and
 * instance fields hold the bitrate and file paths. ScreenRecordActivity fills in MEDIAPROJECTION
 * and the screen size. Callers then set the size, bitrate and cache path before startScreenRecord
 * builds a ScreenRecord that writes to the cache path. After stopScreenRecord, moveCacheVideo
 * renames the cached file into DCIM/Camera and remembers where it went, which isHasTargetVideo and
 * getTargetPath report.
 */
package com.Im30.Streetball;

import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;

import com.im30.streetball.screenstreaming.ScreenRecord;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Date;

public class RecordUtils {
	/**
	 * Set by ScreenRecordActivity once the user grants capture; startScreenRecord passes whatever
	 * value it holds to ScreenRecord.
	 */
	public	static MediaProjection MEDIAPROJECTION;
	/**
	 * Capture size handed to ScreenRecord, written by setScreenSize and shared by every instance
	 * because it is static.
	 */
	public	static int	WIDTH,HEIGHT;
	private	static	String UNITYCBNAME,UNITYFUNCNAME;
	public	static	boolean	ISAUTHORIZATION	= false;
	/**
	 * Stay at 100 until ScreenRecordActivity overwrites them with the display's pixel size.
	 */
	public	static	int	SCREENWIDTH = 100,SCREENHEIGHT = 100;
	private	static	ScreenRecord _recorder;
	private	int	_bitrate = -1;
	private	String _videoCachePath = "";				//视频缓存路径
	private	String _videoTargetPath = "";				//视频移动路径（保存到相册中）
	public RecordUtils()
	{
	}
	//Unity	CallBackName
	public	boolean unityCBName(String cbName,String cbFuncName)
	{
		UNITYCBNAME = cbName;
		UNITYFUNCNAME = cbFuncName;
		// Registers the same target with the screenstreaming RecordUtils as well, so both classes
		// report to one Unity object.
		new com.im30.streetball.screenstreaming.RecordUtils().unityCBName(cbName, cbFuncName);
		return	true;
	}
	public	static	void	sendToUnity(String msg)
	{
		// Messages are dropped until unityCBName has set a non-empty object name.
		if(UNITYCBNAME != null && !UNITYCBNAME.isEmpty())
		{
			UnityPlayer.UnitySendMessage(UNITYCBNAME, UNITYFUNCNAME,msg);
		}
	}
	//返回当前系统的版本信息
	public	int	getApplicationVersionInt()
	{
		return Build.VERSION.SDK_INT;
	}
	//判断当前系统是否支持录屏
	public	boolean isSupportScreen()
	{
		int	miniVersion = Build.VERSION_CODES.LOLLIPOP;
		return	getApplicationVersionInt()>=miniVersion;
	}
	//设置录屏时的区域大小
	public	boolean setScreenSize(int width,int height)
	{
		WIDTH = width;
		HEIGHT = height;
		return true;
	}
	//设置录屏时的码率大小
	public	void	setScreenRecorderBitrate(int	bitrate)
	{
		_bitrate = bitrate;
	}
	//返回屏幕宽度
	public	int	getScreenWidht()
	{
		return	SCREENWIDTH;
	}
	//返回屏幕高度
	public	int	getScreenHeight()
	{
		return	SCREENHEIGHT;
	}
	//设置录屏文件保存路径
	public	boolean	setCacheVideoPath(String filePath)
	{
		_videoCachePath	= filePath;
		return	true;
	}
	public	String	getCacheVideoPath()
	{
		return	_videoCachePath;
	}
	//判断是否有缓存视频
	public	boolean	isHasCacheVideo()
	{
		File	cacheFile	= new File(_videoCachePath);
		return	cacheFile.exists() && cacheFile.isFile();
	}
	public	boolean	isHasTargetVideo()
	{
		if(_videoTargetPath != null && _videoTargetPath != "")
		{
			File targetFile = new File(_videoTargetPath);
			return	targetFile.exists() && targetFile.isFile();
		}
		return	false;
	}
	//删除缓存视频文件
	public	boolean	removeCacheVideo()
	{
		File cacheFile = new File(_videoCachePath);
		if(cacheFile.exists() && cacheFile.isFile())
			cacheFile.delete();
		return	true;
	}
	//将缓存视频文件移动到手机相册中
	public	boolean	moveCacheVideo()
	{
		String	DCIM	= Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+Environment.DIRECTORY_DCIM+File.separator+"Camera";
		return moveFile(_videoCachePath,DCIM)	;
	}
	private	boolean	moveFile(String start,String	target)
	{
		boolean	result = false;
		File cacheFile = new File(start);
		if(cacheFile.exists() && cacheFile.isFile())
		{
			File targetFile	= new File(target);
			if(!targetFile.exists())
				targetFile.mkdirs();
			// The file is named after the current time in milliseconds, so each move gets a fresh
			// name; the path is cleared if renameTo fails, so getTargetPath then returns an empty
			// string.
			_videoTargetPath = targetFile.getAbsolutePath()+File.separator+System.currentTimeMillis()+".mp4";
			result	=cacheFile.renameTo(new File(_videoTargetPath));
			if(!result)
				_videoTargetPath	= "";
		}
		return	result;
	}
	public	String getTargetPath()
	{
		if(_videoTargetPath != null && _videoTargetPath != "")
			return	_videoTargetPath;
		return	"";
	}
	//开始录制
	public	boolean startScreenRecord()
	{
		boolean	result	= true;
		// Any running recorder is quit first, so only one ScreenRecord uses the projection at a
		// time.
		if(_recorder	!= null)
		{
			_recorder.quit();
			_recorder	= null;
		}
		if(_videoCachePath	== null)
			result	= false;
		else
		{
			// Clears the last moved path so that isHasTargetVideo refers only to the new
			// recording.
			_videoTargetPath	= "";
			// -1 marks an unset bitrate, which falls back to 1024 × 1000 = 1,024,000.
			if(_bitrate	== -1)
				_bitrate	= 1024	* 1000;
			_recorder	= new ScreenRecord(WIDTH,HEIGHT,_bitrate,1,MEDIAPROJECTION,_videoCachePath);
			_recorder.start();
		}
		return	result;
	}
	public	static	long	TESTTIME = 0;
	//停止录制
	public	boolean	stopScreenRecord()
	{
		// Records the stop moment in epoch milliseconds.
		TESTTIME = new Date().getTime();
		if(_recorder	!= null)
		{
			_recorder.quit();
			_recorder	= null;
		}
		return	true;
	}
}
