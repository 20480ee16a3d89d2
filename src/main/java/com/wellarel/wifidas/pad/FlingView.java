/*
 * Shows one photo at a time and slides between neighbours by moving a horizontal offset. Three
 * bitmaps are held: the current one, the next one and the previous one. draw paints the current
 * photo shifted by offsetX and the neighbour coming in from that side. Scroll input moves offsetX
 * through handleScroll, onFling decides whether the swipe went far enough, MyAnimation runs
 * offsetX out to a full width or back to 0, and onAnimationEnd rotates the bitmaps, moves position
 * and loads the missing neighbour. Photos come from a given Bitmap array, or from Env.curFileList
 * filtered into playList.
 */
package com.wellarel.wifidas.pad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.wellarel.manager.SettingsManager;
import com.wellarel.manager.SlideshowEffectManager;
import com.wellarel.slideshow.SlideshowEffect;
import com.wellarel.util.MediaContent;
import com.wellarel.util.MediaUtil;
import com.wellarel.util.NetUtil;

import java.util.ArrayList;

public class FlingView extends View {

	/**
	 * viewWidth and viewHeight are 0 until onSizeChanged runs. position indexes playList, or the
	 * bitmap array when the view is built from bitmaps.
	 */
	public int offsetX = 0, offsetY = 0, viewWidth = 0, viewHeight = 0, ListSize = 0, position = 0;
	public boolean fromMediaContent = false, isSlideShow = false, slideshowStart = false, slideshowEnd = false;

	private Bitmap[] bitmaps;

	/**
	 * bitmap is the photo on screen, nBitmap the next one and fBitmap the previous one; any of
	 * them may be null.
	 */
	private Bitmap bitmap, nBitmap, fBitmap;
	boolean isFling = false, isFlingRight = false, isFlingLeft = false;
	SlideshowEffect slideshowEffect;
	private ArrayList<String> playList;
	
	/**
	 * Leaves playList null; init() must be called before this view shows photos.
	 */
	public FlingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Loads the current and next photos from Env.curFileList. Unlike init(), it does not preload
	 * the previous photo.
	 */
	public FlingView(Context context) {
		super(context);
		fromMediaContent = true;
		createPlayList();
		ListSize = playList.size();
		bitmap = getBitmapFromPlayList(position);
		nBitmap = getBitmapFromPlayList(position + 1);
	}

	/**
	 * Keeps fromMediaContent false, so every getBitmap call reads the array. For a one-element
	 * array, nBitmap starts null.
	 */
	public FlingView(Context context, Bitmap[] bitmap) {
		super(context);
		bitmaps = bitmap;
		ListSize = bitmaps.length;
		this.bitmap = getBitmap(0);
		this.nBitmap = getBitmap(1);
	}

	private void createPlayList() {
		playList = new ArrayList<String>();
		int mediaType = MediaUtil.mediaType_Photo;
		for (int i=0; i<Env.curFileList.size(); i++) {
			MediaContent item = Env.curFileList.get(i);

			// Directories and files that are not photos are left out, so the list indices can
			// differ from curFileList indices.
			if("1".equals(item.Dir)){
				continue;
			}
			if(mediaType != MediaUtil.getMediaType(item.Name)){
				continue;
			}

			// WiFi items are turned into play URLs under WiFi_PlayRoot; pad items keep their local
			// path.
			if(Env.MediaSource==Env.MediaSource_Wifi){
				String fullPath = Env.WiFi_PlayRoot+ item.Path.replaceFirst(Env.WiFi_RootPath, "");
				playList.add(fullPath);
			}else{
				playList.add(item.Path);
			}
			// MediaCurrentPosition indexes curFileList, which includes skipped items, so it is
			// mapped to the index in the filtered list. If that item was filtered out, position
			// keeps its earlier value.
			if(i == Env.MediaCurrentPosition){
				position = playList.size()-1;
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// A view built from bitmaps, or not yet given its list by init(), has no file name to show.
		if (playList != null)
			PhotoFling.FileName.setText(getFileName(playList.get(position)));
		Paint paint = new Paint();
		Rect reRect = new Rect();

		canvas.drawColor(0);
		if (bitmap != null) {
			reRect = reSizeImage(bitmap);
			// Centres an image that is smaller than the view. For example, with viewWidth 1000 and
			// a scaled width of 600, startX is offsetX + 200.
			int startX=offsetX, startY=offsetY;
			
			if(reRect.width()<viewWidth) startX+=(viewWidth-reRect.width())/2;
			if(reRect.height()<viewHeight) startY+=(viewHeight-reRect.height())/2;
			
			reRect.set(startX, startY, reRect.width()+startX, reRect.height()+startY);
			canvas.drawBitmap(bitmap, null, reRect, paint);
		}

		// A negative offset means dragging left, so the next photo enters from the right at
		// viewWidth + offsetX. For example, with offsetX -300 and viewWidth 1000, it starts at 700
		// before centring.
		if (offsetX < 0) {
			// During a slideshow on the last photo, the first photo is used as the next one, so
			// the show wraps around.
			if(isSlideShow && nBitmap==null && position==(ListSize-1)){
				nBitmap = getBitmap(0);
			}
			if (nBitmap != null){
				reRect = reSizeImage(nBitmap);
				int startX=(0+viewWidth+offsetX), startY=offsetY;
				
				if(reRect.width()<viewWidth) startX+=(viewWidth-reRect.width())/2;
				if(reRect.height()<viewHeight) startY+=(viewHeight-reRect.height())/2;
				
				reRect.set(startX, startY, reRect.width()+startX, reRect.height()+startY);
				canvas.drawBitmap(nBitmap, null, reRect, paint);
			}
		} else if (offsetX > 0) {
			if (fBitmap != null){
				reRect = reSizeImage(fBitmap);
				int startX=(0-viewWidth+offsetX), startY=offsetY;
				
				if(reRect.width()<viewWidth) startX+=(viewWidth-reRect.width())/2;
				if(reRect.height()<viewHeight) startY+=(viewHeight-reRect.height())/2;
				
				reRect.set(startX, startY, reRect.width()+startX, reRect.height()+startY);
				canvas.drawBitmap(fBitmap, null, reRect, paint);
			}
		}
	}

	public Bitmap getBitmap(int pos) {
		if (fromMediaContent)
			return getBitmapFromPlayList(pos);
		else
			return getBitmapFromArray(pos);
	}

	/**
	 * A position past the end returns null and leaves the offsets as they are; only a successful
	 * lookup resets them to 0.
	 */
	public Bitmap getBitmapFromArray(int pos) {
		if (pos > bitmaps.length - 1)
			return null;

		Bitmap bitmap = bitmaps[pos];
		offsetX = 0;
		offsetY = 0;
		return bitmap;
	}

	
	
	/**
	 * Out-of-range positions wrap around. With 5 entries, pos 5 becomes 0 and pos -1 becomes 4.
	 * With an empty list, get(0) throws, the exception is caught and null is returned.
	 */
	public Bitmap getBitmapFromPlayList(int pos) {
		Bitmap bitmap = null;
		try {
			if (pos > playList.size() - 1) {
				pos = 0;
			}
			
			if (pos < 0) {
				pos = playList.size() - 1;
			}
			
			System.gc();
			String path = playList.get(pos);
			
			// Paths that NetUtil.isWifiDasUrl accepts are loaded with MediaUtil.getBitmapByURL;
			// all others are loaded with MediaUtil.getBitmap.
			if(NetUtil.isWifiDasUrl(path)){
				WifiDasApp.d("show photo from wifidas:"+path);
				bitmap = MediaUtil.getBitmapByURL(path);
			}
			else{
				WifiDasApp.d("show photo from device:"+path);
				bitmap = MediaUtil.getBitmap(path);
			}
			
			offsetX = 0;
			offsetY = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns the text after the last '/', so "/a/b.jpg" gives "b.jpg"; a path with no '/' is
	 * returned whole.
	 */
	private String getFileName(String filePath){
		String fileName = filePath;
		int index = fileName.lastIndexOf("/");
		if(index!=-1){
			fileName = filePath.substring(index+1, filePath.length());
		}
		return fileName;
	}
	
	/**
	 * Both branches add distanceX to offsetX: distanceX 20 gives +20, and distanceX -20 gives -20.
	 */
	public void handleScroll(int distanceX) {
		WifiDasApp.d("FlingView-handleScroll");
		if (distanceX > 0) {
			offsetX -= -(distanceX);
		} else {
			offsetX += distanceX;
		}
		invalidate();
	}

	/**
	 * Unlike the Context constructor, this also loads the previous photo when position is above 0.
	 */
	public void init() {
		fromMediaContent = true;
		createPlayList();
		ListSize = playList.size();
		bitmap = getBitmapFromPlayList(position);
		nBitmap = getBitmapFromPlayList(position + 1);
		if (position > 0)
			fBitmap = getBitmapFromPlayList(position - 1);
	}

	/**
	 * Any direction other than -1 advances to the next photo. offsetX is set to -1 or 1 because
	 * MyAnimation picks its end point from the sign of the starting offset.
	 */
	public void nextAnimation(int direction) {
		if(direction!=-1){
			offsetX = -1;
			isFling = true;
			isFlingLeft = true;
		}else{
			offsetX = 1;
			isFling = true;
			isFlingRight = true;
		}
		this.startAnimation(new MyAnimation());
	}

	/**
	 * Sets the same left-fling flags as nextAnimation, so onAnimationEnd advances one photo.
	 * isSlideShow makes onAnimationEnd then start the effect's in animation.
	 */
	public void nextSlideshow(){
		isSlideShow = true;
		slideshowStart = true;
		offsetX = -1;
		isFling = true;
		isFlingLeft = true;
		slideshowEffect = SlideshowEffectManager.getSlideshowEffect(SettingsManager.getSlideShowEffect(), this.getContext());
		this.startAnimation(slideshowEffect.getOutAnimation());
	}

	
	// 替换原有的onAnimationEnd()
	@Override
	protected void onAnimationEnd() {

		WifiDasApp.d("onAnimationEnd 1. position=" + position);

		// After a right fling the current photo becomes the next one; after a left fling it
		// becomes the previous one. The slot that was just emptied is refilled below.
		if (isFlingRight) {
			nBitmap = bitmap;
			bitmap = fBitmap;
			fBitmap = null;
			position--;
		} else if (isFlingLeft) {
			fBitmap = bitmap;
			bitmap = nBitmap;
			nBitmap = null;
			position++;
		}

		WifiDasApp.d("onAnimationEnd 2. position=" + position);

		
		isFlingRight = false;
		isFlingLeft = false;
		isFling = false;
		// Because offsetX is zeroed here, the offsetX == 0 tests below always hold, and the branch
		// is chosen only by which neighbour is null.
		offsetX = 0;

		if (fBitmap == null && offsetX == 0) {

			// Moving right from photo 0 gives -1, which wraps to the last photo. With ListSize 5,
			// position becomes 4 and the previous photo is getBitmap(3).
			if (position < 0) {
				position = ListSize - 1;
			}

			if (position > 0) {
				fBitmap = getBitmap(position - 1);
			}
		} else if (nBitmap == null && offsetX == 0) {

			if (position > ListSize - 1) {
				position = 0;
			}

			// On the last photo outside a slideshow, nBitmap stays null, so onFling cannot move
			// further left.
			if (position < ListSize - 1) {
				nBitmap = getBitmap(position + 1);
			} else {
				if (isSlideShow) {
					nBitmap = getBitmap(0);
				}
			}
		}
		clearAnimation();
		// isSlideShow is cleared first, so when the in animation ends, onAnimationEnd runs with no
		// fling flag and starts no further animation.
		if(isSlideShow){
			isSlideShow = false;
			this.startAnimation(slideshowEffect.getInAnimation());
		}
	}

	/**
	 * A swipe counts only when it passes a fifth of the width (200 px for a 1000 px view) and the
	 * photo on that side exists. Otherwise isFling stays false and MyAnimation slides back to 0.
	 */
	public void onFling(int direction){
		WifiDasApp.d("FlingView-onFling");
		if (offsetX > viewWidth / 5) {
			if (fBitmap != null) {
				isFling = true;
				isFlingRight = true;
			}
		} else if (offsetX < -viewWidth / 5) {
			if (nBitmap != null) {
				isFling = true;
				isFlingLeft = true;
			}
		}
		// 准备好需要的信息，开始=当前位移，结束=整个控件的宽度
		this.startAnimation(new MyAnimation());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		WifiDasApp.d("FlingView-onSizeChanged, width="+w+" ,height="+h);
		viewWidth = w;
		viewHeight = h;
	}

	/**
	 * Fits the bitmap inside the view without changing its aspect ratio and returns a rectangle at
	 * the origin. For example, 2000x1000 in a 1000x1000 view gives scales 2 and 1, so the result
	 * is 1000x500.
	 */
	public Rect reSizeImage(Bitmap rwBitmap){
		double scaleW = 1,scaleH=1;
		int imgWidth = rwBitmap.getWidth(),imgHeight = rwBitmap.getHeight();
		Rect reRect = null;

		if(imgWidth>viewWidth){
			scaleW = (double)imgWidth/(double)viewWidth;
		}
		if(imgHeight>viewHeight){
			scaleH = (double)imgHeight/(double)viewHeight;
		}

		// Equal factors over 1 (same aspect ratio, larger than the view) shrink it too.
		if(scaleW>scaleH || (scaleW==scaleH && scaleW>1)){
			imgWidth = viewWidth;
			imgHeight = (int) (imgHeight/scaleW);
		}else if(scaleW<scaleH){
			imgHeight = viewHeight;
			imgWidth = (int) (imgWidth/scaleH);
		}
		// Enlarges images smaller than the view on both sides. For example, 500x250 in a 1000x1000
		// view gives scales 2 and 4; since 2 is not greater than 4, the height becomes 500 and the
		// width 1000.
		if(imgWidth<viewWidth && imgHeight<viewHeight){
			scaleW = (double)viewWidth/(double)imgWidth;
			scaleH = (double)viewHeight/(double)imgHeight;
			if(scaleW>scaleH){
				imgWidth = (int) (imgWidth*scaleH);
				imgHeight = viewHeight;
			}else{
				imgHeight = (int) (imgHeight*scaleW);
				imgWidth = viewWidth;
			}
		}
		reRect = new Rect();
		reRect.set(0, 0, imgWidth, imgHeight);
		return reRect;
	}

	/**
	 * Moves offsetX over 300 units of duration with linear timing, starting from the offset
	 * captured in initialize.
	 */
	public class MyAnimation extends Animation {
		private int tmpOffsetX;

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			this.tmpOffsetX = offsetX;
			super.initialize(width, height, parentWidth, parentHeight);
			setDuration(300);
			// 保持 Transformation 的最后的状态
			setFillAfter(true);
			// 设置执行插补器，表示匀速运动
			setInterpolator(new LinearInterpolator());
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			// 计算offsetX的值
			if (isFling) {
				// A fling runs toward +viewWidth or -viewWidth depending on the starting sign. For
				// example, starting at 300 with viewWidth 1000, halfway gives 300 + 700 * 0.5 =
				// 650. Without a fling, the offset shrinks back to 0.
				if (tmpOffsetX > 0) {
					offsetX = (int) (tmpOffsetX + (viewWidth - tmpOffsetX)
							* interpolatedTime);
				} else {
					offsetX = (int) (tmpOffsetX + (-viewWidth - tmpOffsetX)
							* interpolatedTime);
				}
			} else {
				offsetX = (int) (tmpOffsetX * (1.0f - interpolatedTime));
			}
			// 每次改变后调用 invalidate 重新绘制，就会形成动画
			invalidate();
		}

	}
}
