package com.cyreria.gamestore.common;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens hosted by GameCanvas. GameCanvas starts, stops, asks and commands a screen
 * through start, stop, usesCanvas and commandAction, which pass to the screen's own begin,
 * releaseResources, drawsOnCanvas and onCommand. update, paint and the keys are called only for the
 * current screen, once per 100 ms tick.
 */
public abstract class GameScreen
{
	// Current state of the screen; each screen gives the values its own meaning.
	public byte state;

	public boolean start(Object[] args)
	{
		return begin(args);
	}

	public void stop()
	{
		releaseResources();
	}

	public boolean usesCanvas()
	{
		return drawsOnCanvas();
	}

	public void commandAction(Command c)
	{
		onCommand(c);
	}

	/**
	 * Returns false when the screen has nothing to show, or cannot start.
	 */
	public abstract boolean begin(Object[] args);

	// The hooks below do nothing by default: a screen that is not drawn on the canvas (usesCanvas
	// false) is never current, so it gets no ticks, keys or commands.
	public void releaseResources()
	{
	}

	/**
	 * True when the screen draws on the store canvas, which is then made current.
	 */
	public boolean drawsOnCanvas()
	{
		return true;
	}

	public void onCommand(Command c)
	{
	}

	public void update()
	{
	}

	public void paint(Graphics g)
	{
	}

	public void keyPressed(int keyCode)
	{
	}

	public void keyRepeated(int keyCode)
	{
		// A held key repeats as presses, except select (1) and back (2), which act once.
		if (keyCode != 1 && keyCode != 2)
		{
			keyPressed(keyCode);
		}
	}

	public void changeState(byte targetState)
	{
		state = targetState;
	}

	/**
	 * Applies the state change at once, before returning, whichever thread calls it.
	 */
	protected void changeStateNow(byte targetState)
	{
		changeState(targetState);
	}
}
