package com.spl.core;

import javax.microedition.midlet.MIDlet;

/**
 *	The MIDlet base of a game: hands the life cycle of the MIDlet
 *	on to the game, and ends it through the host.
 */
public abstract class GameMidlet extends MIDlet
{
	protected GameMidlet()
	{
		Platform.instance = new Platform(this);
	}

	/**	Starts the game, or lets it go on after a pause. */
	public abstract void startGameEngine();

	/**	Pauses the game when the host hides it. */
	protected abstract void pauseGame();

	protected void startApp()
	{
		startGameEngine();
	}

	protected void pauseApp()
	{
		pauseGame();
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	/**	Ends the MIDlet. */
	public void exitGame()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
