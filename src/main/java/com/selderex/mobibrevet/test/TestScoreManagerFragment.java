package com.selderex.mobibrevet.test;

/**
 * Callback for a fragment that receives the score and the total of one answered question.
 */
public interface TestScoreManagerFragment
{
	void handleTestScore(int score, int total);
}
