package com.selderex.mobibrevet.test;

import android.app.Dialog;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibrevet.Constants;
import com.selderex.mobibrevet.R;

/**
 * 
 * Displays an imcwhy overlay dialog
 *
 */
public class TestImcWhyDialog {
	
    private static final String LOG_TAG = "TestImcWhyDialog";
	
	/**
	 * This factor sets both the dialog width and height, and also the HTML body width.
	 */
	private static final float DIALOG_SIZE_RATIO = 0.90f;
	
	/**
	 * Default dialog
	 */
	private Dialog dialog = null;

	/**
	 * Indicates if the dialog is displaying
	 */
	private boolean dialogShowing = false;


	/**
	 * Singleton pattern
	 */
	private static TestImcWhyDialog uniqueInstance;
	
	/**
	 * Private constructor
	 */
	private TestImcWhyDialog(){
	}
	
	/**
	 * Gets the imcwhy dialog instance
	 * @return the instance
	 */
	public static TestImcWhyDialog getInstance() {
		
		// Created lazily on first use. The instance, its dialog and the showing flag are shared by
		// every caller.
		if (uniqueInstance == null) {	
			uniqueInstance = new TestImcWhyDialog();
		}
		return(uniqueInstance);
	}
	
	/**
	 * Returns if dialog is showing
	 * @return true if showing
	 */
	public boolean isDialogShowing() {
		return dialogShowing;
	}
	
	/**
	 * Shows the imcwhy dialog
	 * @param activity the enclosing activity
	 * @param rawContent the imcwhy content
	 * @param score the score
	 * @param total the max total score
	 */
	public void showImcWhy(FragmentActivity activity, String rawContent, int score, int total) {
		
		Log.v(LOG_TAG, "Display of imcWhy: score = " + score + " ; total = " + total + " for associated test.");
		
		// dialog opened
		this.dialogShowing = true;
		
		
		// create a dialog with proper content
        createImcWhyDialog(activity, rawContent, score, total);
        
        //show it!
        dialog.show();
	}
	
	
	
	/**
	 * Creates the imcwhy dialog
	 * @param activity the enclosing activity
	 * @param imcwhyContent the content (HTML)
	 * @param score the score [0 <= score <= total]
	 * @param total the max score
	 */
	private void createImcWhyDialog(FragmentActivity activity, String imcwhyContent, int score, int total) {
		
		//get dialog background color 
		int dialogBackgroundId = R.color.black;
		
		// Score 0 means wrong, 0 < score < total means incomplete, and score == total > 0 means
		// right. Any other combination keeps a black background and an empty title.
		String whyTitle = "";
		if(score == 0) {
			dialogBackgroundId = R.color.testWrongAnswerDialog;
			whyTitle = activity.getString(R.string.test_wrong_response);
		}
		else if(score > 0 && score < total) {
			dialogBackgroundId = R.color.testIncompleteResponseDialog;
			whyTitle = activity.getString(R.string.test_incomplete_response);
		}
		else if(score > 0 && score == total){
			dialogBackgroundId = R.color.testGoodResponseDialog;
			whyTitle = activity.getString(R.string.test_right_response);
		}
 

		
		//creation of the dialog
		dialog = new Dialog(activity);

        //no title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//layout
		dialog.setContentView(R.layout.test_imcwhy_dialog);
		
        //size of dialog (max size)
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();

        // The visible frame excludes the system bars. For example, a 1080x1920 frame gives a
        // 972x1728 dialog.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        
        int width = (int)(displayRectangle.width() * DIALOG_SIZE_RATIO);
        int height = (int)(displayRectangle.height() * DIALOG_SIZE_RATIO);
        
        dialog.getWindow().setLayout(width, height);

		
		//the dialog cannot be cancelled by the user
        dialog.setCancelable(false);
		
		//background change
		final View imcWhyLayout = dialog.findViewById(R.id.test_imcwhy_layout);
		imcWhyLayout.setBackgroundResource(dialogBackgroundId);
		
		
		//imcwhy cancel button
		final View imcWhyCloseButton = dialog.findViewById(R.id.test_popup_close_button);
		imcWhyCloseButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.cancel();
				dialogShowing = false;
			}
		});
		
		//clickable (whole) bubble
		RelativeLayout imcWhyCloseButtonContainer = (RelativeLayout) dialog.findViewById(R.id.test_popup_close_button_container);
		// The container forwards its click to the button, so the same handler closes the dialog
		// and resets the flag.
		imcWhyCloseButtonContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imcWhyCloseButton.performClick();
			}
		});

		//Title of the pop up
        TextView imcWhyDialogTitle = (TextView)dialog.findViewById(R.id.test_popup_title);
        imcWhyDialogTitle.setText(whyTitle);

		
		//HTML content setup
		WebView imcWhyWebContent = (WebView) dialog.findViewById(R.id.test_popup_content);
		WebSettings webSettings = imcWhyWebContent.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setBuiltInZoomControls(true);
        
        
        
		
        String htmlContent = "";
        int dialogWidth; 
        
        // Null content loads an empty page.
        if(imcwhyContent != null) {
        	
        	//get dialog width 
            dialogWidth = (int)(Constants.getViewportWidth(activity) * DIALOG_SIZE_RATIO);
            
			String titleDialog = "<h1 class=\"headerImcWhy\">" + activity.getString(R.string.test_comment) + "</h1>";
			htmlContent = Constants.HTML_TEST_BEGIN_NO_JS(dialogWidth) + "<style>" +
					"body { width: " + dialogWidth + "px; }" +
					"</style>" + titleDialog + imcwhyContent + Constants.HTML_TEST_END;
        }
        
		
		// The base URL points at the www asset folder, so relative references in the HTML resolve
		// there.
		imcWhyWebContent.loadDataWithBaseURL(Constants.ASSETS_BASE_URL, htmlContent, "text/html", "UTF-8", null);
	}

}
