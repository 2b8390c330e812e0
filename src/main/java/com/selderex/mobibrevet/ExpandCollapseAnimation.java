package com.selderex.mobibrevet;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation customisée de pliage/dépliage pour les WebView.
 */
public class ExpandCollapseAnimation extends Animation {
	 
    private View mAnimatedView;
    private boolean withWrappedHeight;
    private int mEndHeight;
    private int mStartVisibility;
 
	public ExpandCollapseAnimation(View view, int duration, boolean withWrappedHeight) {
		setDuration(duration);
		mAnimatedView = view;
		// The end height is read once here and must be a pixel value; WRAP_CONTENT or MATCH_PARENT
		// are negative and would break the interpolation. Use setHeightForWrapContent first for
		// wrap-content views.
		mEndHeight = mAnimatedView.getLayoutParams().height;
		this.withWrappedHeight = withWrappedHeight;
		
		// Sauvegarde de la visibilité de départ de la vue.
		mStartVisibility = mAnimatedView.getVisibility();
		
		// set Visibility to VISIBLE && height to 0 if the view is originaly GONE or INVISIBLE
		if (mStartVisibility == View.GONE || mStartVisibility == View.INVISIBLE) {
			mAnimatedView.setVisibility(View.VISIBLE);
			mAnimatedView.getLayoutParams().height = 0;
		}
	}
 
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// A hidden view grows from 0 to the end height, a visible one shrinks; e.g. end 300 at
		// 0.25 gives 75 growing or 225 shrinking.
		if (interpolatedTime < 1.0f) {
			
			// Calcule de la hauteur de la vue
			if (mStartVisibility == View.GONE || mStartVisibility == View.INVISIBLE)	mAnimatedView.getLayoutParams().height = (int)(mEndHeight * interpolatedTime);
			else	mAnimatedView.getLayoutParams().height = mEndHeight - (int) (mEndHeight * interpolatedTime);
			
			// Redemande à redessiner la vue
			mAnimatedView.requestLayout();
			
		} // Fin de l'animation. On applique l'état final suivant l'état de départ.
		else if(mStartVisibility == View.GONE || mStartVisibility == View.INVISIBLE){
			
			//Si le wrapped height est activé, la vue prend la hauteur de son contenu.
			if(withWrappedHeight)
				mAnimatedView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			
			// Sinon, on applique la hauteur qu'on avait sauvé par sécurité
			else mAnimatedView.getLayoutParams().height = mEndHeight;
			mAnimatedView.requestLayout();	
		}else{

			// Remise à zéro de la hauteur et masquage de la vue pour ne pas garder un gap correspondant à la hauteur de départ de la vue.
			mAnimatedView.getLayoutParams().height = 0;
			// Hiding at height 0 leaves no gap; the height is restored afterwards so the next
			// animation built on this view reads the original height.
			mAnimatedView.setVisibility(View.GONE);
			mAnimatedView.requestLayout();
			
			if(withWrappedHeight)
				mAnimatedView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// Sinon, on applique la hauteur qu'on avait sauvé par sécurité
			else mAnimatedView.getLayoutParams().height = mEndHeight;
		}
	}
	
	/**
	 * Measures the view at the full screen width with unbounded height and stores the result as an
	 * explicit height, so the animation has a concrete target.
	 */
	public static void setHeightForWrapContent(Activity activity, View v)
    {
        DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    int width = metrics.widthPixels;
        int heightMS = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int widthMS = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        v.measure(widthMS, heightMS);
        int height = v.getMeasuredHeight();
        v.getLayoutParams().height = height;
    }
}
