/*
 * An ImageView that fits a bitmap inside the view, then lets the user pan with one finger,
 * pinch-zoom with two, double-tap to toggle zoom, and fling to step through the MultiMediaPlayer
 * playlist. One touch listener drives a small mode state machine over two matrices: savedMatrix
 * holds the transform at gesture start and matrix the live transform pushed to the view on every
 * event. reset() rebuilds the fit-to-view matrix and clears the zoom state whenever the bitmap or
 * the size passed to notifySizeChanged changes; until that size arrives, the view dimensions used
 * are 0. Taps are counted and resolved on a background thread that posts back to the UI thread,
 * and every event finally reaches the GestureDetector, which feeds onFling.
 */
package com.wellarel.wifidas.pad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.wellarel.slideshow.SlideshowEffect;
import com.wellarel.util.MediaUtil;

public class TouchImageView extends ImageView implements GestureDetector.OnGestureListener{
	Context context;
	/**
	 * Zoom values are relative to the fitted size, so 1 means fit-to-view: imageTotalScale is the
	 * zoom committed when a pinch ends, curTotalScale the clamped live zoom during a pinch, and
	 * Prev_curTotalScale the unclamped live value that drag and fling use to tell whether the
	 * photo is at fit size.
	 */
	private float imageViewScale, imageTotalScale = 1.0f, curScale = 1.0f,
			curTotalScale = 1.0f, Prev_curTotalScale = 1.0f;
	public SlideshowEffect.SlideshowEffectListener listener;

	private int mode = NONE;
	private Matrix savedMatrix = new Matrix(), matrix = new Matrix();
	private PointF start = new PointF(), mid = new PointF(),
			firstClick = new PointF();
	private float oldDist;
	/**
	 * imageOffsetLeft/Top are where reset() placed the fitted photo, srcPhoto* is the bitmap size
	 * and mediaImage* the view size from notifySizeChanged.
	 */
	private int imageOffsetLeft, imageOffsetTop, srcPhotoWidth, mediaImageWidth;

	private int srcPhotoHeight, mediaImageHeight;
	private Bitmap srcPhoto;
	/**
	 * clickTimes counts taps inside the double-tap wait window; sensorActive stays true while a
	 * tap-resolving thread is pending, so at most one runs at a time.
	 */
	private int clickTimes;
	private boolean sensorActive;
	
	public GestureDetector detector = new GestureDetector(this);
	public TouchImageView(Context context) {
		super(context);
		this.init(context);
		this.context = context;
	}
	
	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	private void init(Context c) {
		super.setClickable(true);
		this.setOnTouchListener(scaleImageSize);
	}

	/**
	 * READY follows a first finger down until it moves (DRAG) or a second finger arrives (ZOOM);
	 * CLICK marks a release that barely moved.
	 */
	private static final int NONE = 0, DRAG = 1, ZOOM = 2, CLICK = 3,
			READY = 4;

	private OnTouchListener scaleImageSize = new OnTouchListener() {

		float clickX;
		float clickY;
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			// Photo position and size as they were at gesture start, read from savedMatrix.
			final ImageView view = (ImageView) v;

			float[] imageView_init = new float[9];
			savedMatrix.getValues(imageView_init);
			int currPhotoLeft = (int) imageView_init[Matrix.MTRANS_X];
			int currPhotoTop = (int) imageView_init[Matrix.MTRANS_Y];
			float currPhotoViewScale = imageView_init[Matrix.MSCALE_X];
			int currPhotoWidth = (int) (srcPhotoWidth * currPhotoViewScale);
			int currPhotoHeight = (int) (srcPhotoHeight * currPhotoViewScale);
			// Pointer travel since ACTION_DOWN, which all drag maths measures from.
			int dx = (int) (motionEvent.getX() - start.x); // calculate
			// distance
			// for
			// move
			int dy = (int) (motionEvent.getY() - start.y); // calculate
			// distance
			// for
			int afterDragPhotoLeft = currPhotoLeft + dx;
			int afterDragPhotoTop = currPhotoTop + dy;

			// 取得mediaView 範圍的 rectangle
			Rect mediaView = new Rect(0, 0, mediaImageWidth, mediaImageHeight);

			// The same array is reused to read the live matrix.
			matrix.getValues(imageView_init);
			int photoLeft = (int) imageView_init[Matrix.MTRANS_X];
			int photoTop = (int) imageView_init[Matrix.MTRANS_Y];
			float photoViewScale = imageView_init[Matrix.MSCALE_X];
			int photoHeight = (int) (srcPhotoHeight * photoViewScale);
			int photoWidth = (int) (srcPhotoWidth * photoViewScale);
			Rect photoRect = new Rect(afterDragPhotoLeft, afterDragPhotoTop,
					afterDragPhotoLeft + photoWidth, afterDragPhotoTop
							+ photoHeight);

			// 計算移動照片的時候的修正值
			int fixTranslateX_min = 0;
			int fixTranslateX_max = 0;
			int fixTranslateY_min = 0;
			int fixTranslateY_max = 0;

			fixTranslateY_min = Math.min(mediaView.bottom
					- photoRect.bottom, mediaView.top - photoRect.top);
			fixTranslateY_max = Math.max(mediaView.bottom
					- photoRect.bottom, mediaView.top - photoRect.top);
			fixTranslateX_min = Math.min(mediaView.left - photoRect.left,
					mediaView.right - photoRect.right);
			fixTranslateX_max = Math.max(mediaView.left - photoRect.left,
					mediaView.right - photoRect.right);

			switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				mode = READY;
				// Snapshot so that every MOVE can rebuild the transform from this starting point.
				savedMatrix.set(matrix);
				start.set(motionEvent.getX(), motionEvent.getY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (mode == ZOOM) {
					imageTotalScale = curTotalScale;
				}
				// A release counts as a tap when one pointer is left and it moved under 10 px on
				// each axis from the down position; the first tap's position is kept for the
				// double-tap distance check.
				if (motionEvent.getPointerCount() == 1
						&& Math.abs(Math.rint(motionEvent.getX())
								- Math.rint(start.x)) < 10
						&& Math.abs(Math.rint(motionEvent.getY())
								- Math.rint(start.y)) < 10) {
					mode = CLICK;
					if (clickTimes == 0)
						firstClick.set(motionEvent.getX(), motionEvent.getY());
				} else {
					mode = NONE;
				}
				// When the photo height fits the view (with 10 px slack), shift it to centre
				// vertically, e.g. view 800, photo 600 with top at 150 gives 400 - 300 - 150 =
				// -50, moving the top to 100; otherwise no vertical correction.
				if (mediaImageHeight + 10 >= photoHeight) {
					fixTranslateY_min = mediaImageHeight / 2 - photoHeight / 2
							- photoTop;
					fixTranslateY_max = 0;
				} else {
					fixTranslateY_min = 0;
					fixTranslateY_max = 0;
				}

				// adjust left (horizontal)
				if (mediaImageWidth + 10 >= photoWidth) {
					// if view width > photo width, clap photo to photo center
					fixTranslateX_min = mediaImageWidth / 2 - photoWidth / 2
							- photoLeft;
					fixTranslateX_max = 0;
				} else {
					fixTranslateX_min = 0;
					fixTranslateX_max = 0;
				}
				// Only the _min values are applied; the _max values are always 0 on this path.
				matrix.postTranslate(fixTranslateX_min, fixTranslateY_min);

				savedMatrix.set(matrix);
				break;

			case MotionEvent.ACTION_MOVE:
				// Gestures with more than two pointers are ignored.
				if (motionEvent.getPointerCount() > 2) {
					break;
				}
				if (mode == READY || mode == DRAG) {
					mode = DRAG;
					// Restarting from savedMatrix makes dx/dy absolute from the gesture start
					// rather than summed across MOVE events.
					matrix.set(savedMatrix);
					RectF dragRect = new RectF(afterDragPhotoLeft,
							afterDragPhotoTop, afterDragPhotoLeft
									+ currPhotoWidth, afterDragPhotoTop
									+ currPhotoHeight);
					// 取得Drag後的校正值
					float fixTranslateY_min_fix = Math.min(mediaView.bottom
							- dragRect.bottom, mediaView.top - dragRect.top);
					float fixTranslateY_max_fix = Math.max(mediaView.bottom
							- dragRect.bottom, mediaView.top - dragRect.top);
					float fixTranslateX_min_fix = Math.min(mediaView.left
							- dragRect.left, mediaView.right - dragRect.right);
					float fixTranslateX_max_fix = Math.max(mediaView.left
							- dragRect.left, mediaView.right - dragRect.right);

					// adjust top bottom (vertical)
					// 若校正值大於0 且移動的方向是向上時，modify 移動值dy
					if (fixTranslateY_min_fix > 0 && dy < 0) {
						dy += fixTranslateY_min_fix;
					}
					if (fixTranslateY_max_fix < 0 && dy > 0) {
						dy += fixTranslateY_max_fix;
					}
					// 若校正值大於0 且移動的方向是向左時，modify 移動值dx
					if (fixTranslateX_min_fix > 0 && dx < 0) {
						dx += fixTranslateX_min_fix;
					}
					if (fixTranslateX_max_fix < 0 && dx > 0) {
						dx += fixTranslateX_max_fix;
					}
					// A photo no taller (or wider) than the view ignores the finger on that axis
					// and is held centred.
					if (mediaImageHeight >= currPhotoHeight) {
						dy = mediaImageHeight / 2 - currPhotoHeight / 2 - currPhotoTop;

					}
					if (mediaImageWidth >= currPhotoWidth) {
						dx = mediaImageWidth / 2 - currPhotoWidth / 2 - currPhotoLeft;
					}
					// While Prev_curTotalScale is exactly 1, only horizontal movement is applied: the
					// finger's travel, as savedMatrix already holds the photo's left offset.
					if (Prev_curTotalScale == 1) {
						matrix.postTranslate(afterDragPhotoLeft - currPhotoLeft, 0);
						break;
					}
					matrix.postTranslate(dx, dy);
				} else if (mode == ZOOM) {
					// Pinches with fingers closer than 15 px are skipped; the scale is the ratio
					// to the spacing at pointer-down.
					float newDist = spacing(motionEvent);
					if (newDist > 15f) {
						matrix.set(savedMatrix);
						curScale = newDist / oldDist;

						// set upper bond of scale to 4x, lower bond of scale to
						// 1x
						curTotalScale = imageTotalScale * curScale;
						// Stored before clamping, so it can drop below 1 (e.g. 0.8); onFling
						// resets that case to 1.
						Prev_curTotalScale = curTotalScale;
						if (curScale < 1 && curTotalScale < 1) {
							curScale = 1 / imageTotalScale;
							curTotalScale = 1;
						}
						if (curScale > 1 && curTotalScale > 4) {
							curScale = 4 / imageTotalScale;
							curTotalScale = 4;
						}

						// Scaling is about the midpoint fixed at pointer-down, not the current
						// finger positions.
						matrix.postScale(curScale, curScale, mid.x, mid.y); // scale
																			// the
																			// matrix
																			// by
																			// curScale
						// for the x and y direction from the mid
						// point from the two touch points
						float[] imageView_check = new float[9];
						matrix.getValues(imageView_check);

						int photoLeftCheck = (int) imageView_check[Matrix.MTRANS_X];
						int photoTopCheck = (int) imageView_check[Matrix.MTRANS_Y];
						float photoViewScaleCheck = imageView_check[Matrix.MSCALE_X];
						int photoHeightCheck = (int) (srcPhotoHeight * photoViewScaleCheck);
						int photoWidthCheck = (int) (srcPhotoWidth * photoViewScaleCheck);
						Rect photoRectCheck = new Rect(photoLeftCheck,
								photoTopCheck, photoLeftCheck + photoWidthCheck,
								photoTopCheck + photoHeightCheck);

						// Gaps after scaling; a negative top gap means the photo top sits below
						// the view top, and a positive bottom gap means its bottom sits above the
						// view bottom.
						fixTranslateY_min = mediaView.top - photoRectCheck.top;
						fixTranslateY_max = mediaView.bottom
								- photoRectCheck.bottom;
						fixTranslateX_min = mediaView.left - photoRectCheck.left;
						fixTranslateX_max = mediaView.right
								- photoRectCheck.right;

						// A shrink that hit the lower clamp returns the photo to its fitted
						// offsets.
						if (curScale < 1 && curTotalScale == 1) {

							// calculate offset that photo recover to original
							// position.
							fixTranslateX_min = imageOffsetLeft - photoLeftCheck;
							fixTranslateY_min = imageOffsetTop - photoTopCheck;

						} else if (curScale < 1 && curTotalScale >= 1) {
							// adjust top bottom (vertical)
							if (fixTranslateY_min < 0 && fixTranslateY_max > 0) {
								// if view height > photo height, clap photo to
								// image center
								fixTranslateY_min = mediaImageHeight / 2
										- photoHeightCheck / 2 - photoTopCheck;

								fixTranslateY_max = 0;
							} else if (fixTranslateY_min < 0) {
								// keep photo's top &bottom panned
								// within view
								fixTranslateY_min = 0 + fixTranslateY_min;
								fixTranslateY_max = 0;
							} else if (fixTranslateY_max > 0) {
								// keep photo's top &bottom panned
								// within view

								fixTranslateY_min = 0 + fixTranslateY_max;

								fixTranslateY_max = 0;
							} else {
								fixTranslateY_min = 0;
								fixTranslateY_max = 0;
							}

							// adjust Right left (horizontal)
							if (fixTranslateX_min < 0 && fixTranslateX_max > 0) {
								// if view width > photo width, clap photo to
								// image center
								fixTranslateX_min = mediaImageWidth / 2
										- photoWidthCheck / 2 - photoLeftCheck;
								fixTranslateX_max = 0;
							} else if (fixTranslateX_min < 0) {
								// keep photo's left &right panned
								// within view
								fixTranslateX_min = 0 + fixTranslateX_min;
								fixTranslateX_max = 0;
							} else if (fixTranslateX_max > 0) {
								// keep photo's left &right panned
								// within view
								fixTranslateX_min = 0 + fixTranslateX_max;
								fixTranslateX_max = 0;

							} else {
								fixTranslateX_min = 0;
								fixTranslateX_max = 0;
							}
						} else {
							fixTranslateX_min = 0;
							fixTranslateY_min = 0;
						}
						matrix.postTranslate(fixTranslateX_min,
								fixTranslateY_min);
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(motionEvent);

				// Zoom starts only with exactly two pointers more than 10 px apart.
				if (oldDist > 10f && motionEvent.getPointerCount() == 2) {

					savedMatrix.set(matrix);
					midPoint(mid, motionEvent); // get the center point of the
					// two touch points
					mode = ZOOM;

				}
				break;
			}

			// Applied on every event, including ones that changed nothing.
			view.setImageMatrix(matrix);// display the transformation on screen

			if (mode == CLICK) {
				WifiDasApp.d("mode == CLICK");
				// A tap more than 10 px from the first one restarts the count, so it cannot
				// complete a double tap.
				if(clickTimes > 0 && (Math.abs(Math.rint(motionEvent.getX())-Math.rint(firstClick.x)) >10 || Math.abs(Math.rint(motionEvent.getY())-Math.rint(firstClick.y))>10))
					clickTimes = 0;
				clickTimes += 1;
				clickX = motionEvent.getX();
				clickY = motionEvent.getY();
				if (sensorActive == false) {
					WifiDasApp.d("!sensorActive");
					sensorActive = true;
					// The thread waits up to 4 × 100 ms for a second tap, stopping early once
					// clickTimes reaches 2, then decides on the UI thread.
					new Thread(new Runnable() {
						public void run() {
							try {
								for (int i = 0; i < 4; i++) {
									if (clickTimes < 2)
										Thread.sleep(100);
									else
										break;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Matrix and view changes run on the view's UI thread. A view left meanwhile
							// keeps the task until it is attached again.
							view.post(new Runnable() {
								@Override
								public void run() {
									float scale;
									
									try {
										// One tap performs a normal click; two or more toggle
										// between fit (1) and 4×, scaling about the last tap, e.g.
										// committed 2.5 gives scale 0.4 back to 1.
										if (clickTimes == 1) {
											performClick();
										} else {
											if (imageTotalScale != 1) {
												scale = 1 / imageTotalScale;
												imageTotalScale = 1;
											} else {
												scale = 4 / imageTotalScale;
												imageTotalScale = 4;
											}
											curTotalScale = imageTotalScale;
											Prev_curTotalScale = imageTotalScale;
											WifiDasApp.d("imageTotalScaleAfter:"+imageTotalScale);
											matrix.postScale(scale, scale,
													clickX, clickY);
											// Scaling back about the tap point leaves the photo
											// displaced, so it is moved back to the fitted
											// offsets.
											if (imageTotalScale == 1) {
												float[] imageView_afterClick = new float[9];
												matrix.getValues(imageView_afterClick);
												int currPhotoLeft = (int) imageView_afterClick[Matrix.MTRANS_X];
												int currPhotoTop = (int) imageView_afterClick[Matrix.MTRANS_Y];
												matrix.postTranslate(imageOffsetLeft
														- currPhotoLeft, imageOffsetTop
														- currPhotoTop);
											}
											view.setImageMatrix(matrix);

										}
									} finally {
										// Cleared in finally so the next tap always starts a fresh
										// wait thread.
										clickTimes = 0;
										sensorActive = false;
									}
								}
							});
						}
					}).start();

				}
			}

			// The detector sees every event; onDown returning true makes this listener report
			// ACTION_DOWN as handled.
			return detector.onTouchEvent(motionEvent);
		}

	};

	private void midPoint(PointF point, MotionEvent motionEvent) {
		// Averages the first two pointers.
		float x = motionEvent.getX(0) + motionEvent.getX(1);
		float y = motionEvent.getY(0) + motionEvent.getY(1);
		point.set(x / 2, y / 2);
	}

	public void notifySizeChanged(int w, int h) {
		// re-fit the photo only when the view size actually changes
		if (mediaImageWidth == w && mediaImageHeight == h) {
			return;
		}
		mediaImageWidth = w;
		mediaImageHeight = h;
		reset();

	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Paging is only for photos at unpinched fit size; flings slower than 500 px/s are
		// consumed without effect.
		if (MultiMediaPlayer.mediaType == MediaUtil.mediaType_Photo
				&& Prev_curTotalScale == 1) {
			if(Math.abs(velocityX) < 500) 
				return true;
			// A leftward swipe over 100 px advances the shared playlist index, wrapping to 0; a
			// rightward one steps back, wrapping to the last entry. The new image comes from
			// listener, which must have been set through setImageBitmapWithParent or the public
			// field.
			if (e1.getX() - e2.getX() > 100) {
				WifiDasApp.d("1.Left.......");
				if (++MultiMediaPlayer.playListIndex > MultiMediaPlayer.playList
						.size() - 1) {
					MultiMediaPlayer.playListIndex = 0;
				}
				MultiMediaPlayer.mediaPath = MultiMediaPlayer.playList
						.get(MultiMediaPlayer.playListIndex);
				setImageBitmapWithParent(listener.getNextImage(),
						listener);
			} else if (e2.getX() - e1.getX() > 100) {
				WifiDasApp.d("1.Right......");
				if (--MultiMediaPlayer.playListIndex < 0) {
					MultiMediaPlayer.playListIndex = MultiMediaPlayer.playList
							.size() - 1;
				}
				MultiMediaPlayer.mediaPath = MultiMediaPlayer.playList
						.get(MultiMediaPlayer.playListIndex);
				setImageBitmapWithParent(listener.getNextImage(),
						listener);
			}
		} else if (Prev_curTotalScale < 1) {
			Prev_curTotalScale = 1;

		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
public boolean onDown(MotionEvent e) {
		
		return true;
	}

	private void reset() {

		// With no bitmap, the current matrix and zoom state are kept.
		if (srcPhoto == null)
			return;
		float layoutWidth = mediaImageWidth;
		float layoutHeight = mediaImageHeight;
		srcPhotoWidth = srcPhoto.getWidth();
		srcPhotoHeight = srcPhoto.getHeight();

		setScaleType(ScaleType.CENTER_INSIDE);
		refreshDrawableState();
		matrix.set(getImageMatrix());

		// compare view size with image original size
		if (srcPhotoWidth > layoutWidth || srcPhotoHeight > layoutHeight) {

			float scaleWidth = layoutWidth / srcPhotoWidth;
			float scaleHeight = layoutHeight / srcPhotoHeight;
			// 取得 x y 縮放的最小值
			imageViewScale = (scaleWidth < scaleHeight) ? scaleWidth
					: scaleHeight;

		} else {
			imageViewScale = 1;
		}

		// Centres the fitted photo, e.g. a 4000×3000 bitmap in a 1000×1000 view gives scale 0.25,
		// size 1000×750, top 125 and left 0.
		imageOffsetTop = (int) ((layoutHeight / 2) - (srcPhotoHeight
				* imageViewScale / 2));
		imageOffsetLeft = (int) ((layoutWidth / 2) - (srcPhotoWidth
				* imageViewScale / 2));
		Matrix imageInitMatrix = new Matrix();
		imageInitMatrix.postScale(imageViewScale, imageViewScale);
		imageInitMatrix.postTranslate(imageOffsetLeft, imageOffsetTop);
		matrix.set(imageInitMatrix);
		// MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		refreshDrawableState();
		// Fit size is zoom 1 for all zoom fields.
		imageTotalScale = 1;
		curTotalScale = 1;
		curScale = 1;
		Prev_curTotalScale = 1;

	}

	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		srcPhoto = bm;
		reset();

	}

	public void setImageBitmapWithParent(Bitmap bm,
			SlideshowEffect.SlideshowEffectListener eff) {
		super.setImageBitmap(bm);
		srcPhoto = bm;
		// Also stores the listener that onFling asks for the next image.
		listener = eff;
		reset();

	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// getDrawingCache can return null, in which case reset() leaves the previous fit in place.
		srcPhoto = getDrawingCache();
		reset();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		srcPhoto = getDrawingCache();
		reset();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		srcPhoto = getDrawingCache();
		reset();
	}

	private float spacing(MotionEvent event) {
		// Straight-line distance between the first two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

}
