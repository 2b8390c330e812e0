package com.selderex.mobibrevet.test;

/**
 * Callback for a fragment that receives a score for a given index.
 */
public interface TestScoreManagerFragment
{
	void handleTestScore(int index, int correctAnswer);
}
