/*
 * Creates a loading dialog whose layout holds an image with a frame animation, and starts that
 * animation once the view can run it.
 */
package tw.com.garrazo.youtube.player.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import tw.com.garrazo.youtube.player.R;

public class LoadingDialog extends Dialog{

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog create(Context context){
    	LoadingDialog dialog = new LoadingDialog(context, R.style.TransparentProgressDialog);
		View loading = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        dialog.setContentView(loading);
        final ImageView ivLoading = (ImageView) loading.findViewById(R.id.ivLoading);
    	// The image's drawable must be an AnimationDrawable, or this cast throws
    	// ClassCastException.
    	final AnimationDrawable animationDrawable = (AnimationDrawable) ivLoading.getDrawable();
    	// The start call is posted to the view's message queue, because an AnimationDrawable
    	// started before its view is attached to a window may not animate.
    	ivLoading.post(new Runnable() {
    	  public void run() {
    	    animationDrawable.start();
    	  }
    	});

        return dialog;
    }

}
