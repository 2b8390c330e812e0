/*
 * Plain holder for the views of one dashboard subject row and the Subject that row shows, so the
 * row's parts can be reached again without a fresh view lookup. It has no logic: each field has
 * its own getter and setter pair, and a field that was never set reads back as null.
 */
package com.selderex.mobibrevet.model;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Caches the views of a subject row of the dashboard.
 */
public class SubjectHolder {

	private RelativeLayout subjectView;
	private LinearLayout contentsView;
	private ProgressBar progressBar;
	private TextView icon;
	private TextView txtTitle;
	private ImageView imgState;
	private Subject subject;

	public RelativeLayout getSubjectView() {
		return subjectView;
	}

	public void setSubjectView(RelativeLayout subjectView) {
		this.subjectView = subjectView;
	}

	public LinearLayout getContentsView() {
		return contentsView;
	}

	public void setContentsView(LinearLayout contentsView) {
		this.contentsView = contentsView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public TextView getIcon() {
		return icon;
	}

	public void setIcon(TextView icon) {
		this.icon = icon;
	}

	public TextView getTxtTitle() {
		return txtTitle;
	}

	public void setTxtTitle(TextView txtTitle) {
		this.txtTitle = txtTitle;
	}

	public ImageView getImgState() {
		return imgState;
	}

	public void setImgState(ImageView imgState) {
		this.imgState = imgState;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}
}
