package com.cyreria.gamestore.hiscores;

import com.cyreria.gamestore.common.GameScreen;

/**
 * Screen 1 of the store canvas. Nothing shows it, and it has no scores to show, so it never
 * starts.
 */
public class HiScoresScreen extends GameScreen
{
	public HiScoresScreen()
	{
		super();
	}

	public boolean begin(Object[] args)
	{
		return false;
	}
}
