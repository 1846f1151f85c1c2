import com.spl.core.Platform;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 *	Plays the sound effects of the game on sound channels,
 *	choosing between requested sounds by their priorities.
 */
public class SfxPlayer {
	Galaxian game;

	Player [] sfxPlayers = new Player [12];
						// to store sfx, indexed by the fixed ID #s
	Player [] channelPlayers  = new Player [1];	// store the player being used for this channel

	int [] requested = {-1};	// index last requested in the sfx list
								// for this sound channel
	boolean [] requestedRewind = new boolean [1];
	int currentPriority;	// current priority

	// priorities of different sound events
	static final int sfxPriority[] = new int[]
	{
		1,
		2,
		3,
		2,
		1,
		1,
		6,
		8,
		7,
		7,
		7,
		7
	};


	/**	Sound control */
	private boolean enabled;

	public SfxPlayer(Galaxian game)
	{
		this.game = game;
		currentPriority = sfxPriority.length;
	}

	/**
	 * 	Loads data for each of the players; it will just not
	 * 		be able to play the sound that failed to load.
	 */
	public final void loadSfx()
	{
		String filePrefix = "gx";
		String fileExt = ".mid";
		String contentType = "audio/midi";

		int index = sfxPlayers.length - 1;
		while (index >= 0)
		{
			try
			{
				sfxPlayers[index] =
					Manager.createPlayer(
						Platform.instance.openStream(filePrefix + index + fileExt, 2),
						contentType);
			}
			// just ignore errors, the sound won't be played if its player is null
			catch (Exception ignored) { }
			index--;
		}
	}

	public final void playStateSound()
	{
		if (game.gameMode == 16
			// only bother if nothing is currently requested
			&& requested[0] == -1)
		{
			if (Emulator.memory[16934] == 0
				&& (Emulator.memory[16389] & 0xff) != 1)
			{
				// request the loop again if its not playing
				if (channelPlayers[0] == null
					|| channelPlayers[0] != sfxPlayers[7]
					|| channelPlayers[0].getState() != Player.STARTED)
				{
					requestSound(7, 0, false);
					return;
				}
			}
			else if (Emulator.memory[16928] == 0)
			{
				if (channelPlayers[0] == null
					|| channelPlayers[0] != sfxPlayers[0]
					|| channelPlayers[0].getState() != Player.STARTED)
				{
					requestSound(pickSoundIndex(), 0, false);
					return;
				}
			}
			else if (channelPlayers[0] != null
						&& currentPriority >= 6
						&& channelPlayers[0] .getState() == Player.STARTED)
			{
				stopChannel(0);
			}
		}
	}

	private int pickSoundIndex()
	{
		int set;
		// just from 0 to 3 once the set reaches that high
		if ((set = Emulator.stageCounter / 12) > 3)
			set = 3;
		return 8 + set;
	}

	/**
	 * 	If there are any "pending" sounds to be played, play
	 * 	them according to the rules of priority.
	 */
	public final void playPending()
	{
		for (int i = 0; i >= 0; i--)
		{
			// if something is being requested on this channel
			if (requested[i] != -1)
			{
				playChannel(requested[i], i, requestedRewind[i]);
				// clear request
				requested[i] = -1;
			}
		}
	}

	/**
	 * 	Call this function to indicate what sound clip should be
	 * 	played on the next update.  If the channel is already
	 * 	indicated and the priorities dont allow the requested
	 * 	sound to be played, the previously requested sound is kept.
	 *
	 * @param soundIndex the index of the sound clip to play
	 * @param channel the channel to play it on
	 * @param rewind whether to rewind the sound before playing
	 */
	public final void requestSound(
		int soundIndex, int channel, boolean rewind)
	{
		// sound 1 is never requested
		if (soundIndex == 1 ||
			(requested[channel] != -1
			&& (sfxPriority[requested[channel]] < sfxPriority[soundIndex])))
		{
			return;
		}
		requestedRewind[channel] = rewind;
		requested[channel] = soundIndex;
	}


	/**
	 * 	Stops ALL sound channels.
	 */
	public final void stopAllChannels()
	{
		for (int i = 0; i >= 0; i--)
		{
			stopChannel(i);
		}
	}

	public final void stopChannel(int channel)
	{
		try {
			if (channelPlayers[channel] != null)
				channelPlayers[channel].stop();
		}
		catch (Exception ignored) { }
	}

	public final void playChannel(int soundIndex, int channel, boolean rewind)
	{
		if (!enabled || game.gameMode == 15)
			return;

		if (channelPlayers[channel] != null
			&& channelPlayers[channel].getState() == Player.STARTED
			&& currentPriority < sfxPriority[soundIndex])
				return;

		// force a stop if possible
		if (channelPlayers[channel] != null
			&& channelPlayers[channel] != sfxPlayers[soundIndex])
		{
			int attempts = 0;
			while (attempts++ < 10)
			{
				try {
					channelPlayers[channel].stop();
					break;	// if it succeeds...
				}
				catch (Exception ignored) { }
			}
		}

		channelPlayers[channel] = sfxPlayers[soundIndex];

		// rewind if requested
		if (rewind && channelPlayers[channel] != null)
		{
			//force a stop
			try {
				channelPlayers[channel].stop();
			}
			catch (Exception ignored) { }

			// and try to rewind to the beginning
			try {
				channelPlayers[channel].setMediaTime(0L);
			}
			catch (Exception ignored) { }
		}

		// if its not already started
		if (channelPlayers[channel] != null
			&& channelPlayers[channel].getState() != Player.STARTED)
		{
			// loop the later sounds indefinitely
			if (soundIndex >= 7)
			{
				try { channelPlayers[channel].setLoopCount(-1); }
				catch (Exception ignored) {}
			}

			int attempts = 0;
			while (attempts++ < 10)
			{
				try {
					channelPlayers[channel].start();
					currentPriority = sfxPriority[soundIndex];
					break;	// if it succeeds...
				}
				catch (Exception ignored) { }
			}
		}
	}

	/** Sets enabled/disabled state */
	final public void setEnabled(boolean enable)
	{
		enabled = enable;
	}


}
