/**
 *	Stand-in for the emulated arcade machine, which is not part of
 *	this project: it holds only the memory and the stage counter
 *	that SfxPlayer reads.
 */
public class Emulator
{
	/**	The machine's memory, up to the highest address read. */
	public static byte [] memory = new byte[16934 + 1];

	public static int stageCounter;
}
