package com.wellarel.wifidas.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** Jobs 13 to 17: opening files, the media player, the photo viewer and the playlist. */
public class MediaTest extends AppTest {

	static void png(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF336699);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Draws the screen frame by frame for that long, as the phone's renderer would. */
	void frames(int millis) {
		android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int t = 0; t < millis; t += 16) {
			android.view.View decor = main.getWindow().getDecorView();
			org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(decor, "mAttachInfo"),
					"mDrawingTime", android.os.SystemClock.uptimeMillis());
			decor.draw(canvas);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
		}
		idle();
	}

	@Test
	public void explore() throws Exception {
		png(new File(phoneRoot, "a.png"), 40, 30);
		png(new File(phoneRoot, "b.png"), 20, 10);
		startMain(false);
		names(R.id.pad_filelist);
		tapRow(list(R.id.pad_filelist), "a.png");
		idle();
		frames(100);
		System.out.println("content=" + content() + " name=" + ((TextView) main.findViewById(R.id.media_fileName)).getText());
		System.out.println("bitmap=" + com.wellarel.util.MediaUtil.getBitmap(new File(phoneRoot, "a.png").getPath()));
		FlingView fv = (FlingView) main.findViewById(R.id.fling_view);
		System.out.println("pos=" + fv.postion + " size=" + fv.ListSize + " w=" + fv.getWidth());
		System.out.println("next shown=" + main.findViewById(R.id.media_next).isShown());
		main.findViewById(R.id.media_next).performClick();
		System.out.println("anim=" + fv.getAnimation() + " off=" + fv.offsetX + " fling=" + fv.isFling);
		frames(48);
		System.out.println("anim=" + fv.getAnimation() + " off=" + fv.offsetX + " started=" + (fv.getAnimation()==null?"-":fv.getAnimation().hasStarted()+" init="+fv.getAnimation().isInitialized()+" ended="+fv.getAnimation().hasEnded()) + " drawTime=" + fv.getDrawingTime() + " now=" + android.os.SystemClock.uptimeMillis() + " flags=" + Integer.toHexString((Integer) org.robolectric.util.ReflectionHelpers.getField(fv, "mPrivateFlags")));
		frames(1000);
		System.out.println("pos=" + fv.postion + " name=" + ((TextView) main.findViewById(R.id.media_fileName)).getText());
	}
}
