/**
 *	This interface provides all needed functionality of
 *	a sound controller.
 *
 *	The sound controller is given a list of sounds, and can
 *	play one of the sounds at a given time, regarding to set
 *	priorities.
 */
public interface SoundController {

	/**
	 *	Returns the maximum number of sounds that the controller
	 *	can play simultaneously.
	 */
	public int getMaxChannels();



	/**
	 * Initializes the sound controller.
	 *
	 * @param soundFiles the list of sound files
	 *
	 * params below will be null if not required
	 * @param types	0 or -1 keep the corresponding sound, any other
	 * value drops it from the list; 0 and -1 can't be mixed
	 * @param priorities each entry in the array specifies the priority
	 * of the corresponding sound in <code>soundFiles</code>
	 * @param loopCounts each entry in the array specifies the number
	 * of times the corresponding sound in <code>soundFiles</code>
	 * should be played; 0 for infinite loop
	 *
	 * @exception IllegalArgumentException if any array is non-null and
	 * 	the array length is not equal to <code>soundFiles.length</code>
	 */
	abstract void initSoundSettings(String [] soundFiles, int [] types,
		int [] priorities,
		int [] loopCounts) throws IllegalArgumentException;


	/**
	 *	Initializes the next sound from the list.
	 *
	 *	@return 	1 if an entry was processed (or skipped because
	 * 				it has no file), 0 if all are already processed
	 */
	abstract int initNextSound() throws Exception;

	/**
	 * Control commands
	 *
	 * params: index the number specifying the sound to play
	 *	restart: only relevant if the same sound is requested again
	 *	while its still playing
	 */
	abstract void playSound(int index, boolean restart);
	abstract void enable();
	abstract void disable();
	abstract void pause();
	abstract void resume();

	/**
	 *	Stops all sounds and frees their resources.
	 */
	abstract void stopAll();

	/**
	 *	Stops the current sound.
	 */
	abstract void stopCurrent();

}
