package com.wellarel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.fujitsu.wifihdd.R;
import com.wellarel.util.CompatibilityUtil;

/**
 * Loading dialog with an animated icon and an optional cancel button. Its listener is told on
 * every dismiss, once for a back press too.
 */
public class LoadingDialog extends Dialog{
	Context context;
	private ImageView icon;
	private Button btnCancel;
	private AnimationDrawable loadingAnimation; 
	/**
	 * This no-op default lets dismiss and onBackPressed call the listener without a null check,
	 * unless a null is later set.
	 */
	private LoadingDialogListener listener = new LoadingDialogListener(){
		@Override
		public void onCancelClick(DialogInterface dialog) {
		}
	};
	
	private static LoadingDialog showedDialog = null;
	public static LoadingDialog createDialog(Context context, boolean cancel){
		// Dismissing the earlier dialog, while it is still shown, also fires its listener, so its
		// cancel handling runs before the new dialog replaces it. One already closed is left alone.
		if(null != showedDialog && showedDialog.isShowing()){
			showedDialog.dismiss();
		}
		
		showedDialog = new LoadingDialog(context, cancel);
		
		return showedDialog;
	}
	
	public LoadingDialog(Context context, int theme, boolean cancel) {
        super(context, theme);
        init(context, cancel);
    }
	
    protected LoadingDialog(Context context, boolean cancel) {
        super(context);
        init(context, cancel);
    }
    
    @Override
    public void dismiss() {
    	// Every dismiss reports onCancelClick, including programmatic ones, so a listener cannot
    	// tell a cancel from a normal close.
    	listener.onCancelClick(this);
    	super.dismiss();
    }
    
    private void init(Context context, boolean cancel) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        if(CompatibilityUtil.isPhone())
        	setContentView(R.layout.loading_dialog);
        else
        	setContentView(R.layout.loading_dialog_for_pad);
 
        icon = (ImageView)findViewById(R.id.icon);
        // Both layouts must give the icon an AnimationDrawable background, or this cast throws.
        loadingAnimation = (AnimationDrawable)icon.getBackground();

        btnCancel = (Button)findViewById(R.id.cancel);
        if (!cancel) {
        	btnCancel.setVisibility(View.GONE);
		}
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
    }
    
    @Override
    public void onBackPressed() {
    	// the cancel that follows dismisses the dialog, which tells the listener
    	super.onBackPressed();
    }

    /**
     * This runs on focus gain and on focus loss alike.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// run animation when window focus grab
    	loadingAnimation.start();
    }
 
    public interface LoadingDialogListener {
    	void onCancelClick(DialogInterface dialog);
    }
    public void setLoadingDialogListener(LoadingDialogListener listener){
    	this.listener = listener;
    }
}
