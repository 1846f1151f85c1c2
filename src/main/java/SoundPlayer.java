import com.spl.core.Platform;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements SoundController, PlayerListener {

	protected String [] soundFiles;
	protected int [] priorities;	// priority for each entry
	protected int [] loopCounts;	// loop counts for each entry

	protected Player [] players;

	protected int currentIndex;	// index of sound currently playing

	protected boolean enabled = true;
	protected boolean paused = false;
	protected boolean looping = false;

	protected int nextIndex = 0;	// index of next sound to be init



	public SoundPlayer(boolean enabled, boolean looping)
	{
		this.enabled = enabled;
		this.looping = looping;
	}


	public final int getMaxChannels()
	{
		return 1;
	}

	public final void initSoundSettings(String [] soundFiles, int [] types,
		int [] priorities, int [] loopCounts) throws IllegalArgumentException
	{
		this.soundFiles = soundFiles;
		this.priorities = priorities;
		this.loopCounts = loopCounts;
		if (
			(types != null && soundFiles.length != types.length)
			|| (priorities != null && soundFiles.length != priorities.length)
			|| (loopCounts != null && soundFiles.length != loopCounts.length))
			throw new IllegalArgumentException(
				"initSoundSettings: lengths of arrays do not match");

		players = new Player[soundFiles.length];

		currentIndex = -1;

		if (loopCounts == null)
		{
			// no loop counts, so nothing loops
			looping = false;
		}

		// just have a sanity check on types if provided
		if (types != null)
		{
			boolean dynamic = false;
			int staticCount = 0;
			for (int i = types.length - 1; i >= 0; i--)
			{
				if (types[i] == 0)
				{
					staticCount++;
				}
				else if (types[i] == -1)
				{
					dynamic = true;
				}
				else
				{
					// drop sound files of any other type
					soundFiles[i] = null;
				}
			}
			if (staticCount > 0 && dynamic)
				throw new IllegalArgumentException(
					"initSoundSettings: dynamic assignment not possible");
		}
	}

	public final int initNextSound() throws Exception
	{
		int index = nextIndex++;

		// just do as many as soundFiles specifies
		if (index >= soundFiles.length)
		{
			return 0;
		}

		// skip this index if no sound is there
		String file = soundFiles[index];

		if (file == null)
		{
			return 1;
		}

		// get the content type based on the file extension
		String contentType;
		String fileExt = file.substring(
			file.lastIndexOf('.')).toLowerCase();

		if (fileExt.equals(".mid"))
			contentType = "audio/midi";
		else if (fileExt.equals(".mmf") || fileExt.equals(".spf"))
			contentType = "application/x-smaf-phrase";
		else if (fileExt.equals(".mp3"))
			contentType = "audio/mpeg";
		else if (fileExt.equals(".amr"))
			contentType = "audio/amr";
		else if (fileExt.equals(".wav"))
			contentType = "audio/wav";
		else if (fileExt.equals(".awb"))
			contentType = "audio/amr-wb";
		else
			// don't know the file format = better don't guess it
			throw new Exception(
				"initNextSound: Unsupported sound type: " + fileExt);

		//try to create the player
		players[index] =
			Manager.createPlayer(Platform.instance.openStream(file, 1),
				contentType);

		// set loop count if possible
		if (loopCounts != null)
		{
			if (loopCounts[index] == 0)
			{
				players[index].setLoopCount(-1);
			}
			else if (loopCounts[index] > 1)
			{
				players[index].setLoopCount(loopCounts[index]);
			}
		}

		//add a playerlistener if this wont be looping
		if (loopCounts == null || loopCounts[index] == 1)
		{
			players[index].addPlayerListener(this);
		}

		return 1;
	}


    /** Called after you register a PlayerListener. */
    public final void playerUpdate(Player player, String event, Object eventData) {
		//deallocate if this is an EOM notice
        if (event == PlayerListener.END_OF_MEDIA)
		{
			try {
				player.deallocate();
				currentIndex = -1;
			}
			catch (Exception e2) { }
		}
	}

	public final void playSound(int index, boolean restart)
	{
		// cant do anything if paused or if the sound
		//  has not been inited
		if (paused || players[index] == null)
		{
			return;
		}
		try
		{
			// if this is the current index
			if (currentIndex == index)
			{
				// if its playing...
				if (players[index].getState() == Player.STARTED)
				{
					// dont do anything if asked not to restart
					if (!restart)
						return;
					//otherwise deallocate
					players[index].deallocate();
				}
				// now the sound will be restarted
				if (enabled)
					players[index].start();
				return;
			}
			// otherwise if a different sound is playing...
			else if (currentIndex != -1)
			{
				//only stop it if it isn't playing a sound
				//of higher priority
				if (!(players[currentIndex].getState() == Player.STARTED
					&& (priorities != null
					&& priorities[index] < priorities[currentIndex])))
				{
					// turn the current one off
					players[currentIndex].deallocate();
					currentIndex = -1;
				}
				else
				{
					return;
				}
			}

			// start the new sound
			if (enabled)
			{
				players[index].start();
				currentIndex = index;
			}
			else if (looping && loopCounts[index] == 0)
			{
				currentIndex = index;
			}
		}

		catch (MediaException e)
		{
			//we cant do anything here... oh well, just deallocate
			// the player so the control is free
			players[index].deallocate();
			return;
		}
		catch (Exception e2)
		{
			return;
		}
	}

	public final void enable()
	{
		enabled = true;
		// get current sound going again if not paused
		if (!paused)
			restartLoop();
	}

	public final void disable()
	{
		enabled = false;
		// dont do anything if nothing was playing anyway
		if (currentIndex == -1)
			return;

		try
		{
			if (looping && loopCounts[currentIndex] == 0)
				players[currentIndex].stop();
			else
			{
				players[currentIndex].deallocate();
				currentIndex = -1;
			}
		}
		catch (Exception e2)
		{
			return;
		}
	}

	public final void pause()
	{
		paused = true;
		if (!enabled)	// if not enabled just update the paused state
			return;
		// dont do anything if nothing was playing anyway
		if (currentIndex == -1)
			return;

		try
		{
			if (looping && loopCounts[currentIndex] == 0)
				players[currentIndex].stop();
			else
			{
				players[currentIndex].deallocate();
				currentIndex = -1;
			}
		}
		catch (Exception e2)
		{
			return;
		}
	}

	public final void resume()
	{
		paused = false;
		if (!enabled)	// if not enabled just update the paused state
			return;
		// get current sound going again
		restartLoop();
	}

	final public void stopCurrent()
	{
		// dont do anything if nothing was playing anyway
		if (currentIndex == -1)
			return;

		try
		{
			players[currentIndex].deallocate();
			currentIndex = -1;
		}
		catch (Exception e2)
		{
		}
	}

	private void restartLoop()
	{
		// dont do anything if not infinite loops
		if (!looping)
			return;

		//re-start currentIndex if its infinite loop
		if (currentIndex != -1 && loopCounts[currentIndex] == 0)
		{
			try
			{
				players[currentIndex].start();
			}
			catch (Exception e2)
			{
				return;
			}
		}
	}


	public final void stopAll()
	{
		currentIndex = -1;

		// close all resources
		for (int i = players.length - 1; i >= 0; i--)
		{
			if (players[i] != null)
				try {
					players[i].deallocate();
				}
				catch (Exception e) { }
		}

		//reset paused flag
		paused = false;
	}
}
